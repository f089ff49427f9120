/*
 * Serializable record of a hotel's identity, city and star rating.
 */
package com.fenrinex.hrs.data

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class Hotel(
        val id: String,
        val name: String,
        val city: String,
        val stars: Int
)
