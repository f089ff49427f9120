/*
 * Immutable booking of one room between a hotel party and a client party; its status changes only
 * through methods that return altered copies.
 */
package com.fenrinex.hrs.data

import net.corda.core.identity.Party
import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class Accommodation (
    val id: String,
    val status: String = AccommodationStatus.BOOKED,
    val roomId: String,
    val roomTypeId: String,
    val hotelId: String,
    val totalCostCents: Long,
    val dateFrom: Long,
    val dateTo: Long,
    val timeOfBooking: Long = System.currentTimeMillis(),
    val timeOfCheckIn: Long? = null,
    val timeOfCheckOut: Long? = null,
    val travellerName: String,
    val hotelCompany: Party,
    val clientCompany: Party
) {
    /**
     * Returns a copy marked as checked in and stamped with the current clock time; the receiver
     * stays unchanged, so callers must keep the result.
     */
    fun checkIn() = copy(status = AccommodationStatus.CHECKEDIN, timeOfCheckIn = System.currentTimeMillis())
    fun checkOut() = copy(status = AccommodationStatus.CHECKEDOUT, timeOfCheckOut = System.currentTimeMillis())
    fun cancel() = copy(status = AccommodationStatus.CANCELLED)
}
