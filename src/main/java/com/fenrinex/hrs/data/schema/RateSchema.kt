/*
 * Serializable empty marker that RateSchemaV1 passes as its schema family.
 */
package com.fenrinex.hrs.data.schema

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
object RateSchema
