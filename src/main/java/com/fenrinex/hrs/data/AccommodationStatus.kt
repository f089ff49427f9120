/*
 * String constants naming each booking status stored on Accommodation.
 */
package com.fenrinex.hrs.data

object AccommodationStatus {
    val BOOKED = "BOOKED"
    val CHECKEDIN = "CHECKEDIN"
    val CHECKEDOUT = "CHECKEDOUT"
    val CANCELLED = "CANCELLED"
}
