/*
 * A room type paired with its hotel and the stay price in cents, marked for Corda serialization.
 */
package com.fenrinex.hrs.web

import com.fenrinex.hrs.data.Hotel
import com.fenrinex.hrs.data.RoomType
import net.corda.core.serialization.CordaSerializable

@CordaSerializable
class WebRoom(val priceCents: Long, val hotel: Hotel, val room: RoomType)
