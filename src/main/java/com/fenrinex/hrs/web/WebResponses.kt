/*
 * Base reply maps; endpoints add keys with map plus, making new maps.
 */
package com.fenrinex.hrs.web

val SUCCESS = mapOf("success" to true)
val FAILURE = mapOf("success" to false)
