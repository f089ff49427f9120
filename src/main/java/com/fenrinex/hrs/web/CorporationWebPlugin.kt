package com.fenrinex.hrs.web

import com.fasterxml.jackson.databind.ObjectMapper
import net.corda.core.messaging.CordaRPCOps
import net.corda.webserver.services.WebServerPluginRegistry
import java.util.function.Function

/**
 * The web server finds this via the [WebServerPluginRegistry] interface.
 */
class CorporationWebPlugin : WebServerPluginRegistry {
    /**
     * A list of classes that expose web endpoints.
     */
    override val webApis: List<Function<CordaRPCOps, out Any>> = listOf(Function(::TravelManagerWebApi))

    /**
     * A missing "travelmanagerWeb" resource makes getResource return null, so the plugin fails
     * while being constructed.
     */
    override val staticServeDirs = mapOf(
            "travelmanager" to javaClass.classLoader.getResource("travelmanagerWeb").toExternalForm()
    )

    /**
     * Adds no mappings of its own and keeps the web server's default JSON setup.
     */
    override fun customizeJSONSerialization(om: ObjectMapper) {
        super.customizeJSONSerialization(om)
    }
}
