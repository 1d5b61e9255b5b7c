/*
 * Lets a handler claim a URI and then process it in a coroutine.
 */
package com.jetbrains.toolbox

import java.net.URI

interface ProtocolHandler {
    fun canHandle(uri: URI): Boolean
    suspend fun handle(uri: URI)
}
