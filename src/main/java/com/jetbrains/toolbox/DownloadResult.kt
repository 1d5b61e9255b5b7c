package com.jetbrains.toolbox

import java.io.File

/** What became of a download or another HTTP call. */
sealed class DownloadResult {
    /** The server answered with a success; [lastModified] and [etag] are its headers, [size] the bytes it sent. */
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

    /** The server answered, but not with what was asked for. */
    data class Failed(val error: String) : DownloadResult()

    /** No answer came: no connection, no route, a time-out, or the proxy refused our credentials. */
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
