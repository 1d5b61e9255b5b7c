/*
 * Outcome of a download: downloaded with its metadata, not modified, cancelled, failed, or not
 * connected. Only Downloaded counts as successful; NotModified does not.
 */
package com.jetbrains.toolbox

import java.io.File

sealed class DownloadResult {
    data class Downloaded(
        val file: File?,
        val etag: String?,
        val lastModified: String?,
        val checksum: String?,
        val contentType: String?,
        val size: Long
    ) : DownloadResult()

    data object NotModified : DownloadResult()

    data object Cancelled : DownloadResult()

    data class Failed(val error: String) : DownloadResult()

    data class NotConnected(val error: String) : DownloadResult() {
        val isProxyAuthenticationError: Boolean
            get() = error.contains(PROXY_AUTHENTICATION_FAILED, ignoreCase = true)
    }

    val isSuccessful: Boolean
        get() = this is Downloaded

    private companion object {
        /** okhttp's message when the proxy authenticator gives up on a tunnel. */
        const val PROXY_AUTHENTICATION_FAILED = "authenticate with proxy"
    }
}
