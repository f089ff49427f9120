/*
 * Wraps a RoomType as a linear state. For RoomTypeSchemaV1, the one schema it supports, it builds
 * the roomtypes row from the room type's fields; any other schema throws.
 */
package com.fenrinex.hrs.data.state

import com.fenrinex.hrs.data.RoomType
import com.fenrinex.hrs.data.schema.RoomTypeSchemaV1

import net.corda.core.contracts.LinearState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.AbstractParty
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState
import net.corda.core.schemas.QueryableState

class RoomTypeState(
        val roomType: RoomType,
        override val participants: List<AbstractParty>,
        override val linearId: UniqueIdentifier = UniqueIdentifier(roomType.id)

)
    : LinearState, QueryableState {

    override fun generateMappedObject(schema: MappedSchema): PersistentState {
        return if (schema is RoomTypeSchemaV1) {
            // Arguments are positional and must follow PersistentRoomType's order: id, name,
            // hotelId, photoUrl, description, capacity.
            RoomTypeSchemaV1.PersistentRoomType(roomType.id, roomType.name, roomType.hotelId, roomType.photoUrl, roomType.description, roomType.capacity)
        }
        else {
            throw IllegalArgumentException("Unrecognised schema $schema")
        }
    }

    /**
     * Lists RoomTypeSchemaV1 as the only schema, matching the single branch that
     * generateMappedObject handles.
     */
    override fun supportedSchemas() = listOf(RoomTypeSchemaV1)
}
