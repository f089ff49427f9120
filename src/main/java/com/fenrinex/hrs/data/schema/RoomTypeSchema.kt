/*
 * Marker object naming the room type schema family that RoomTypeSchemaV1 refers to.
 */
package com.fenrinex.hrs.data.schema

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
object RoomTypeSchema
