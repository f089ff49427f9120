/*
 * Corda-serializable data class giving an availability flag for one room type and hotel, tagged by
 * trackingId.
 */
package com.fenrinex.hrs.web

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class AvailabilityResponse(val trackingId: String, val roomTypeId: String, val hotelId: String, val isAvailable: Boolean) {
}
