package com.jetbrains.toolbox

/** Loads the outside resources the UI shows (icons, pictures); calls between the two ends share one session. */
interface ExternalResourceLoader {
    fun startSession()
    fun endSession()
    suspend fun load(uri: String): ByteArray
}
