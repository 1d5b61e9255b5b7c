/*
 * A download session is both a holder of an HTTP client and a coroutine context element, so it can
 * be put into a context with withContext and found again by its Key. Each request returns a result
 * paired with the body bytes.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

interface DownloadSession : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<DownloadSession>

    val httpClient: OkHttpClient

    suspend fun post(url: String, query: Map<String, String>, authorization: String?): Pair<DownloadResult, ByteArray>

    suspend fun post(url: String, json: JsonObject): Pair<DownloadResult, ByteArray>

    /**
     * maxsize caps the body size. ApplicationFeedDownloader passes suppressAuthorizationError for
     * feeds that may skip unauthorized updates.
     */
    suspend fun getAsync(
        url: String,
        maxsize: Long,
        progress: ActionProgress? = null,
        authorization: String? = null,
        suppressAuthorizationError: Boolean = false
    ): Pair<DownloadResult, ByteArray>
}
