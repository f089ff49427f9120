/*
 * Plain holder of a did, a room type, a hotel and two Long dates.
 */
package com.fenrinex.hrs.web

class BookingRequest(val did:String, val roomtype_id:String, val hotel_id:String, val dateFrom: Long, val dateTo: Long) {
}
