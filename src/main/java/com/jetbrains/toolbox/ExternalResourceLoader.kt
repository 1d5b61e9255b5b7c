/*
 * Contract for loading a resource by URI as bytes, with hooks that start and end a session.
 */
package com.jetbrains.toolbox

interface ExternalResourceLoader {
    fun startSession()
    fun endSession()
    suspend fun load(uri: String): ByteArray
}
