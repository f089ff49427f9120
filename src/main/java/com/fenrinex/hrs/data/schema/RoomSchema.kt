/*
 * Serializable object with no members, usable as a schema family marker.
 */
package com.fenrinex.hrs.data.schema

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
object RoomSchema
