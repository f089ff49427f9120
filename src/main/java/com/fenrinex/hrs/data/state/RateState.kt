/*
 * Wraps a Rate as a linear state and maps it to a RateSchemaV1 row holding its hotel, room type,
 * date range, price in cents and applicableTo value.
 */
package com.fenrinex.hrs.data.state

import com.fenrinex.hrs.data.Rate
import com.fenrinex.hrs.data.schema.RateSchemaV1

import net.corda.core.contracts.LinearState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.AbstractParty
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState
import net.corda.core.schemas.QueryableState

class RateState(
        val rate: Rate,
        override val participants: List<AbstractParty>,
        override val linearId: UniqueIdentifier = UniqueIdentifier(rate.id)
)
    : LinearState, QueryableState {

    override fun generateMappedObject(schema: MappedSchema): PersistentState {
        return if (schema is RateSchemaV1) {
            RateSchemaV1.PersistentRate(rate.id, rate.hotelId, rate.roomTypeId, rate.dateFrom, rate.dateTo, rate.rateCents, rate.applicableTo)
        }
        else {
            // Schemas other than RateSchemaV1 fail here rather than yielding an empty row.
            throw IllegalArgumentException("Unrecognised schema $schema")
        }
    }

    override fun supportedSchemas() = listOf(RateSchemaV1)
}
