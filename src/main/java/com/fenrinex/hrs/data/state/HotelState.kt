/*
 * Wraps a Hotel as a linear state and maps it to a HotelSchemaV1 row, the only schema it lists as
 * supported.
 */
package com.fenrinex.hrs.data.state

import com.fenrinex.hrs.data.Hotel
import com.fenrinex.hrs.data.schema.HotelSchemaV1

import net.corda.core.contracts.LinearState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.AbstractParty
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState
import net.corda.core.schemas.QueryableState

class HotelState(
        val hotel: Hotel,
        override val participants: List<AbstractParty>,
        override val linearId: UniqueIdentifier = UniqueIdentifier(hotel.id)
)
    : LinearState, QueryableState {

    override fun generateMappedObject(schema: MappedSchema): PersistentState {
        return if (schema is HotelSchemaV1) {
            // Only the id, name, city and star rating of the hotel are copied into the row.
            HotelSchemaV1.PersistentHotel(hotel.id, hotel.name, hotel.city, hotel.stars)
        }
        else {
            throw IllegalArgumentException("Unrecognised schema $schema")
        }
    }

    override fun supportedSchemas() = listOf(HotelSchemaV1)
}
