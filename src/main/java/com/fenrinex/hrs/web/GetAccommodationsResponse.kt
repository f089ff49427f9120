/*
 * JSON body listing accommodations joined with their hotel and room type.
 */
package com.fenrinex.hrs.web

class GetAccommodationsResponse(
        val success: Boolean,
        val accommodations: List<AccommodationWithRoomData>)
