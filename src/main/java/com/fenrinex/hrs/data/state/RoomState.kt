/*
 * Wraps a Room as a linear state whose only supported schema is RoomSchemaV1. For that schema it
 * copies the room, hotel and room type ids into a row.
 */
package com.fenrinex.hrs.data.state

import com.fenrinex.hrs.data.Room
import com.fenrinex.hrs.data.schema.RoomSchemaV1

import net.corda.core.contracts.LinearState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.AbstractParty
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState
import net.corda.core.schemas.QueryableState

class RoomState
(
        val room: Room,
        override val participants: List<AbstractParty>,
        override val linearId: UniqueIdentifier = UniqueIdentifier(room.id)
)
    : LinearState, QueryableState {

    override fun generateMappedObject(schema: MappedSchema): PersistentState {
        return if (schema is RoomSchemaV1) {
            RoomSchemaV1.PersistentRoom(room.id, room.hotelId, room.roomTypeId)
        } else {
            // Any other schema throws.
            throw IllegalArgumentException("Unrecognised schema $schema")
        }
    }

    override fun supportedSchemas() = listOf(RoomSchemaV1)
}
