/*
 * Declares version 1 of the room schema. Each room maps to a row in the rooms table holding its
 * id, hotel id and room type id.
 */
package com.fenrinex.hrs.data.schema

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table

import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState

object RoomSchemaV1 : MappedSchema(
        schemaFamily = RoomSchema.javaClass,
        version = 1,
        mappedTypes = listOf(PersistentRoom::class.java)) {

    @Entity
    @Table(name = "rooms")
    class PersistentRoom(@Column var id: String = "",
                         @Column var hotelId: String = "",
                         @Column var roomTypeId: String = "") : PersistentState()
}
