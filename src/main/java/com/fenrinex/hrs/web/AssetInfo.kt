/*
 * Carries an issuer and an Int amount, with no behaviour.
 */
package com.fenrinex.hrs.web

class AssetInfo(val issuer:String, val amountCents: Int) {
}
