/*
 * Wraps only an accommodationId string, with no other fields or behaviour.
 */
package com.fenrinex.hrs.web

class CheckInRequest(val accommodationId:String) {

}
