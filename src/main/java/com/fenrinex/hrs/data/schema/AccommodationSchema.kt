/*
 * Empty marker object that AccommodationSchemaV1 passes as its schema family.
 */
package com.fenrinex.hrs.data.schema

object AccommodationSchema
