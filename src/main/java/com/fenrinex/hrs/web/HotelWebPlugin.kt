package com.fenrinex.hrs.web

import com.fasterxml.jackson.databind.ObjectMapper
import net.corda.core.messaging.CordaRPCOps
import net.corda.webserver.services.WebServerPluginRegistry
import java.util.function.Function

/**
 * The web server finds this via the [WebServerPluginRegistry] interface.
 */
class HotelWebPlugin : WebServerPluginRegistry {
    /**
     * A list of classes that expose web endpoints.
     */
    override val webApis: List<Function<CordaRPCOps, out Any>> = listOf(Function(::HotelReceptionWebApi))

    /**
     * A missing "receptionWeb" resource makes getResource return null, so plugin construction
     * fails.
     */
    override val staticServeDirs = mapOf(
            "reception" to javaClass.classLoader.getResource("receptionWeb").toExternalForm()
    )

    /**
     * Only delegates, so the default JSON setup applies.
     */
    override fun customizeJSONSerialization(om: ObjectMapper) {
        super.customizeJSONSerialization(om)
    }
}
