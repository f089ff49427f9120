/*
 * Version one of the hotel schema, mapping each hotel's id, name, city and star rating onto the
 * "hotels" table through Corda's MappedSchema.
 */
package com.fenrinex.hrs.data.schema

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table

import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState

object HotelSchemaV1 : MappedSchema(
        schemaFamily = HotelSchema.javaClass,
        version = 1,
        mappedTypes = listOf(PersistentHotel::class.java)) {

    /**
     * Every column has a default, so Kotlin also generates a no-argument constructor for JPA;
     * stars starts at one.
     */
    @Entity
    @Table(name = "hotels")
    class PersistentHotel(

            @Column
            var id: String = "",

            @Column
            var name: String = "",

            @Column
            var city: String = "",

            @Column
            var stars: Int = 1

    ) : PersistentState()
}
