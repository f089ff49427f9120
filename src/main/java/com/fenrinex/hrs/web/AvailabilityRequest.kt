/*
 * Corda-serializable data class holding two Long dates, WebRoom entries and a tracking id.
 */
package com.fenrinex.hrs.web

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class AvailabilityRequest(val dateFrom: Long, val dateTo: Long, val rooms: List<WebRoom>, val trackingId: String) {
}
