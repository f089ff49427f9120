package com.fenrinex.hrs.data.schema

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table

import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState

/**
 * A version of the schema mapped to database tables
 */
object RateSchemaV1 : MappedSchema(
        schemaFamily = RateSchema.javaClass,
        version = 1,
        mappedTypes = listOf(PersistentRate::class.java)) {
    /**
     * DB representation of a rate.
     */
    @Entity
    @Table(name = "rates")
    class PersistentRate(

            @Column
            val id: String = "",

            @Column
            val hotelId: String = "",

            @Column
            val roomTypeId: String = "",

            @Column
            val dateFrom: Long = -1,

            @Column
            val dateTo: Long = -1,

            @Column
            val rateCents: Long = -1,

            @Column
            val applicableTo: String = ""
    ) : PersistentState()
}
