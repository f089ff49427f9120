/*
 * JSON body carrying a success flag, dateFrom/dateTo values, a trackingId and rooms.
 */
package com.fenrinex.hrs.web

class GetRoomsResponse(
        val success: Boolean,
        val dateFrom: Long,
        val dateTo: Long,
        val trackingId: String,
        val rooms: List<WebRoom>)
