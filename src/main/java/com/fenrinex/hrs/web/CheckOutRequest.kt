/*
 * Carries only an accommodationId, the same shape as CheckInRequest but a separate type.
 */
package com.fenrinex.hrs.web

class CheckOutRequest(val accommodationId:String) {

}
