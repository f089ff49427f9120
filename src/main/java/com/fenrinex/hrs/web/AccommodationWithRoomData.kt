/*
 * Bundles an accommodation with the Hotel and RoomType records that describe it.
 */
package com.fenrinex.hrs.web

import com.fenrinex.hrs.data.Accommodation
import com.fenrinex.hrs.data.Hotel
import com.fenrinex.hrs.data.RoomType

class AccommodationWithRoomData(val accommodation: Accommodation, val hotelData: Hotel, val roomTypeData: RoomType) {
}
