/*
 * Holds an issuer and amountCents as a Long, whereas AssetInfo uses Int.
 */
package com.fenrinex.hrs.web

class CashOutRequest(val issuer:String, val amountCents:Long) {
}
