/*
 * Checks that an incoming string is a URI with the jetbrains scheme and hands it to a matching
 * handler. Anything else is only logged.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.net.URI

/**
 * Passes an incoming protocol URI to the first protocol handler that can handle it.
 */
internal class JetBrainsProtocolHandler(private val protocolHandlers: List<ProtocolHandler>) {

    suspend fun handle(protocolUrl: String) {
        val uri = try {
            URI(protocolUrl)
        } catch (e: Throwable) {
            Logger.warn("Invalid protocol uri: ${e.message}")
            return
        }
        if (uri.scheme != "jetbrains") {
            Logger.info("Unsupported incoming uri: ${uri.scheme}")
            return
        }

        // Handlers are tried in list order, and only the first whose canHandle accepts the URI
        // runs. An error is logged when none accepts it.
        protocolHandlers.firstOrNull { it.canHandle(uri) }?.handle(uri)
            ?: Logger.error("No ProtocolHandler available to handle the uri $protocolUrl")
    }
}
