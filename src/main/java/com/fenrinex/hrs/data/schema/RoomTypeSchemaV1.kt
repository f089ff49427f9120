/*
 * Declares version 1 of the room type schema. Each room type is stored as a roomtypes row with its
 * name, hotel, photo URL, description and capacity.
 */
package com.fenrinex.hrs.data.schema

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table

import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState

object RoomTypeSchemaV1 : MappedSchema(
        schemaFamily = RoomTypeSchema.javaClass,
        version = 1,
        mappedTypes = listOf(PersistentRoomType::class.java)) {

    /**
     * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor
     * that JPA can use; capacity falls back to 2.
     */
    @Entity
    @Table(name = "roomtypes")
    class PersistentRoomType( @Column var id: String = "",
                              @Column var name: String = "",
                              @Column var hotelId: String = "",
                              @Column var photoUrl: String = "",
                              @Column var description: String = "",
                              @Column var capacity: Int = 2) : PersistentState()
}
