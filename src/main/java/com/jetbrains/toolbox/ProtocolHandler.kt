package com.jetbrains.toolbox

import java.net.URI

/** Handles the `jetbrains://` URLs that it recognises; see [JetBrainsProtocolHandler]. */
interface ProtocolHandler {
    fun canHandle(uri: URI): Boolean
    suspend fun handle(uri: URI)
}
