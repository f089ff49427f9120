/*
 * Serializable price in cents for a hotel's room type over the dateFrom to dateTo span.
 */
package com.fenrinex.hrs.data

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class Rate(
        val id: String,
        val roomTypeId: String,
        val hotelId: String,
        val dateFrom: Long,
        val dateTo: Long,
        val rateCents: Long,
        val applicableTo: String
)
