/*
 * JSON body pairing a success flag with the node's asset information.
 */
package com.fenrinex.hrs.web

class GetAssetsResponse(
        val success: Boolean,
        val assets: List<AssetInfo>)
