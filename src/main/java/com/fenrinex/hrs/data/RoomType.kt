/*
 * Serializable room category within one hotel; capacity defaults to two when not given.
 */
package com.fenrinex.hrs.data

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class RoomType (
        val id: String,
        val name: String,
        val hotelId: String,
        val photoUrl: String,
        val description: String,
        val capacity: Int = 2
) {

}
