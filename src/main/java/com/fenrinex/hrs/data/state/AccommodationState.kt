/*
 * Wraps an Accommodation as a linear state that the vault can also store as table rows. When the
 * node asks for a mapped object, generateMappedObject copies every booking field into a
 * PersistentAccommodation, from status and cost through the booking and check-in/out times to the
 * companies. supportedSchemas names AccommodationSchemaV1 as the only schema it accepts.
 */
package com.fenrinex.hrs.data.state

import com.fenrinex.hrs.data.Accommodation
import com.fenrinex.hrs.data.schema.AccommodationSchemaV1

import net.corda.core.contracts.LinearState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.AbstractParty
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState
import net.corda.core.schemas.QueryableState

class AccommodationState(
        val acc: Accommodation,
        override val participants: List<AbstractParty>,
        override val linearId: UniqueIdentifier = UniqueIdentifier(acc.id)
)
    : LinearState, QueryableState {

    override fun generateMappedObject(schema: MappedSchema): PersistentState {
        return if (schema is AccommodationSchemaV1) {
            AccommodationSchemaV1.PersistentAccommodation(
                    id = acc.id,
                    status = acc.status,
                    roomId = acc.roomId,
                    roomTypeId = acc.roomTypeId,
                    hotelId = acc.hotelId,
                    totalCostCents = acc.totalCostCents,
                    dateFrom = acc.dateFrom,
                    dateTo = acc.dateTo,
                    timeOfBooking = acc.timeOfBooking,
                    timeOfCheckIn = acc.timeOfCheckIn,
                    timeOfCheckOut = acc.timeOfCheckOut,
                    travellerName = acc.travellerName,
                    hotelCompany = acc.hotelCompany,
                    clientCompany = acc.clientCompany)
        } else {
            // Any schema other than AccommodationSchemaV1 is rejected here instead of producing a
            // partial row.
            throw IllegalArgumentException("Unrecognised schema $schema")
        }
    }

    override fun supportedSchemas() = listOf(AccommodationSchemaV1)
}
