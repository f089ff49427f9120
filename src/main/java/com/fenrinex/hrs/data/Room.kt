/*
 * Serializable record tying a room id to its hotel and room type.
 */
package com.fenrinex.hrs.data

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class Room (
        val id: String,
        val hotelId: String,
        val roomTypeId: String
)
