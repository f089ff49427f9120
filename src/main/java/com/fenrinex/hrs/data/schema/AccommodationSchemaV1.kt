package com.fenrinex.hrs.data.schema

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table

import net.corda.core.identity.Party
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState
import net.corda.core.serialization.CordaSerializable

/**
 * An object used to fully qualify the [PersistentState] subclass annotated [Entity]
 * for storage purposes.
 */
@CordaSerializable
object AccommodationSchemaV1 : MappedSchema(
        schemaFamily = AccommodationSchema.javaClass,
        version = 1,
        mappedTypes = listOf(PersistentAccommodation::class.java)) {

    /**
     * A database representation of accommodation data.
     */
    @Entity
    @Table(name = "accomodations")
    class PersistentAccommodation(

            @Column
            var id: String = "",

            @Column
            var status: String = "",

            @Column
            var roomId: String = "",

            @Column
            var roomTypeId: String = "",

            @Column
            var hotelId: String = "",

            @Column
            var totalCostCents : Long = -1,

            @Column
            var dateFrom : Long = -1,

            @Column
            var dateTo : Long = -1,

            @Column
            var timeOfBooking : Long = -1,

            @Column
            var timeOfCheckIn : Long? = null,

            @Column
            var timeOfCheckOut : Long? = null,

            @Column
            var travellerName : String = "",


            @Column
            var hotelCompany: Party? = null,

            @Column
            var clientCompany: Party? = null

    ) : PersistentState()
}
