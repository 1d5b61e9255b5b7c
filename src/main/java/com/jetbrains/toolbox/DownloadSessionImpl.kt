/*
 * Provides the HTTP session used for downloads and posts. It builds one OkHttpClient at
 * construction from the current proxy settings, the certificate manager's TLS context and a disk
 * cache in the download directory, and every request goes through that client. The post overloads
 * send form or JSON bodies through makeCall, while getAsync sends GETs and handles 403 itself.
 * Both await the call and turn transport errors, HTTP status and body-read failures into a
 * DownloadResult paired with the body bytes instead of throwing them. Log and error texts come
 * from a string table filled once in the companion initializer.
 */
package com.jetbrains.toolbox

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlinx.serialization.json.JsonObject
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.tinylog.kotlin.Logger

/**
 * Serves both as the DownloadSession implementation and as a coroutine context element stored
 * under the DownloadSession key, so it can be looked up from a coroutine context.
 */
class DownloadSessionImpl(
    private val settingsManager: SettingsManager,
    private val certificateManager: CertificateManager,
    downloadManager: DownloadManager
) : AbstractCoroutineContextElement(DownloadSession),
    DownloadSession {

    companion object {
        private val stringTable: Array<String>

        // Decodes the obfuscated string table in two passes with different keys.
        init {
            // Holds 24 entries, and any slot that no chunk reaches stays an empty string.
            val table = Array(24) { "" }
            var count = 0
            var data = "\u0007\u000F#0/~|\u0005v\u0003\u007F>qy\u0006r\u0003\u0001\u0007\u000D213~\u007F\u001DyG:*b\u007F\u0018\u001621+e`\u001Ax\u0015+=t0\u001Ae\u0008'!0d\u0013g\u0002!\$>6~\u007F\u001E7\u0015:9t0\u001E\u007F\u0002\u007F*uc\u001Ax\u0009,=0r\u0005s\u001E\u007F7v0\u000B5:)eu\u0019cG+70\u0001\u0007\u001E\u000F+,`cP8H;7g~\u0006x\u0006;vzu\u001Eu\u0015>1~cDt\u00082\u000C2,1~wJg\u00150 i0\u0001\u0007\u0001\u0007\u000D&<;uc\u00197\u0003:6yu\u000E\u0001\u0007\u0010\$>6~\u007F\u001E7\u00030/~|\u0005v\u0003\u007F\u001F\u0006/(|y\u0009v\u001367~?\u0000d\u00081c0s\u0002v\u0015,=d-\u001Fc\u0001r`\u0001\u0007\u00185:9ty\u0004pG+0u0\u0018r\u0014/7~c\u000F7\u00089x\u0017\$>6~\u007F\u001E7\u0014:,0e\u001A7\u00137=0`\u0018x\u001F&&\$>6~\u007F\u001E7\u0014:,0e\u001A7\u00137=0d\u0018b\u0014+=t0\u0009r\u0015+1vy\u0009v\u0013:+"
            var length = data.length
            var chunkLength = 1
            var position = -1
            var key = 90
            var lastPass = false
            // Each pass reads its data as length-prefixed chunks. The first chunk's length is
            // preset (1 in the first pass, 15 in the second), and every later length is the code
            // of the character just before the chunk, which the position++ at the top skips.
            // Entries are stored at consecutive indexes, so the second pass continues after the
            // first pass's entries.
            while (true) {
                position++
                table[count++] = decodeChunk(key, prepareChunk(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                // When the first data runs out, the loop switches once to the second data and key,
                // and lastPass ends the loop when that data runs out too.
                if (lastPass) {
                    break
                }
                data = "\u000D\u0017\u0010^H2\u001C(\u0011\u001DR^%\u0006l\u0009l\u0012\u0012RW\$XvT\u0002vT\u0001,"
                length = data.length
                chunkLength = 15
                position = -1
                key = 113
                lastPass = true
            }
            stringTable = table
        }

        /**
         * Only single-character chunks get an extra XOR with 0x4d before the common decoding, and
         * longer chunks pass through unchanged.
         */
        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4d).toChar()
            }
            return chars
        }

        /**
         * XORs each character with key xor a mask that cycles through seven values by position, so
         * index 7 reuses the mask of index 0. With key 90, the first character is XORed with 90
         * xor 61 = 103. Interning makes equal entries share one String instance.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 61
                    1 -> 5
                    2 -> 2
                    3 -> 74
                    4 -> 74
                    5 -> 48
                    else -> 77
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Built once, so proxy and certificate settings are read only here and later settings changes
     * do not reach this client. Only HTTP/1.1 is offered, connection failures are retried, and
     * responses are cached up to 50,000,000 bytes. Both setup helpers return the same builder even
     * when their own setup fails.
     */
    override val httpClient: OkHttpClient =
        setupTrustedCertificates(
            setupProxy(
                OkHttpClient.Builder()
                    .connectionPool(connectionPool)
                    .protocols(listOf(Protocol.HTTP_1_1))
                    .dispatcher(Dispatcher(executorService))
            )
                .retryOnConnectionFailure(true)
        )
            .cache(Cache(downloadManager.downloadDirectory, 50_000_000L))
            .build()

    /**
     * Each map entry becomes one form field, and authorization is passed on to request creation.
     */
    override suspend fun post(
        url: String,
        query: Map<String, String>,
        authorization: String?
    ): Pair<DownloadResult, ByteArray> {
        val builder = FormBody.Builder();
        query.forEach { builder.add(it.key, it.value) }
        return makeCall(createNewRequest(url, authorization).post(builder.build()), url)
    }

    /**
     * Serializes the JSON object with toString and sends it with the media type from table entry
     * 15, without authorization.
     */
    override suspend fun post(
        url: String,
        json: JsonObject
    ): Pair<DownloadResult, ByteArray> {
        return makeCall(
            createNewRequest(url, null).post(
                json.toString().toRequestBody(stringTable[15].toMediaType())
            ), url
        )
    }

    private suspend fun makeCall(
        requestBuilder: Request.Builder,
        url: String
    ): Pair<DownloadResult, ByteArray> {
        val response = try {
            val call = httpClient.newCall(requestBuilder.build())
            call.await()
        } catch (ioException: IOException) {
            return toDownloadResult(ioException, url) to byteArrayOf()
        } catch (e: Throwable) {
            return DownloadResult.Failed(e.message ?: stringTable[3]) to byteArrayOf()
        }

        return try {
            // use closes the response on success and on failure. The status-based result is taken
            // before the body is read, and a missing body yields an empty array.
            response.use {
                val result = toDownloadResult(response)
                val body = readBody(response)
                result to (body ?: byteArrayOf())
            }
        } catch (e: Throwable) {
            // A body-read failure rethrown by readBody ends up here and is returned as Failed
            // instead of propagating.
            Logger.info(e, stringTable[6] + url + stringTable[21] + e.message)
            DownloadResult.Failed(e.message ?: stringTable[3]) to byteArrayOf()
        }
    }

    /**
     * Logs a read error with the request URL and rethrows it, so makeCall decides the result. The
     * body is closed after reading.
     */
    private fun readBody(response: Response): ByteArray? = try {
        response.body?.use { it.bytes() }
    } catch (e: Throwable) {
        Logger.error(e, stringTable[5] + response.request.url)
        throw e
    }

    override suspend fun getAsync(
        url: String,
        maxsize: Long,
        progress: ActionProgress?,
        authorization: String?, suppressAuthorizationError: Boolean
    ): Pair<DownloadResult, ByteArray> {
        val request = createNewRequest(url, authorization).get().build()
        val response = try {
            val call = httpClient.newCall(request)
            call.await()
        } catch (ioException: IOException) {
            return toDownloadResult(ioException, url) to byteArrayOf()
        } catch (e: Throwable) {
            Logger.info(e, stringTable[14] + url + stringTable[22] + e.message)
            return DownloadResult.Failed(e.message ?: stringTable[1]) to byteArrayOf()
        }

        return try {
            response.use {
                // On 403 the body is read as text. If suppressAuthorizationError is set it is only
                // logged, otherwise it is reported through progress, with a fixed text when the
                // body is absent. Either way no bytes are returned.
                if (response.code == 403) {
                    val errorMessage = response.body?.use { it.string() }
                    if (suppressAuthorizationError) {
                        Logger.info(stringTable[20] + errorMessage)
                    } else {
                        progress?.error(errorMessage ?: stringTable[12])
                    }
                    // return@use leaves only the use block, so its value becomes the result of the
                    // try expression.
                    return@use toDownloadResult(response) to byteArrayOf()
                }

                val body = response.body?.use { responseBody ->
                    responseBody.byteStream().use { it.readBytes() }
                }
                toDownloadResult(response) to (body ?: byteArrayOf())
            }
        } catch (e: Throwable) {
            Logger.info(e, stringTable[17] + url + stringTable[21] + e.message)
            DownloadResult.Failed(e.message ?: stringTable[3]) to byteArrayOf()
        }
    }

    private fun setupProxy(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        return setupProxy(builder, settingsManager.settings.value.proxy)
    }

    /**
     * Returns the builder unchanged when the proxy is switched off. SYSTEM takes its selector from
     * an OS-dependent list of detection strategies, AUTOMATIC takes it from the PAC file at
     * configurationUrl, and other types use host and port directly. Any exception is logged and
     * the builder is returned as configured so far.
     */
    fun setupProxy(
        builder: OkHttpClient.Builder,
        proxySettings: ProxySettings
    ): OkHttpClient.Builder {
        if (!proxySettings.enabled || proxySettings.type == ProxyType.DISABLED) {
            return builder
        }

        try {
            if (proxySettings.type == ProxyType.SYSTEM || proxySettings.type == ProxyType.AUTOMATIC) {
                val proxySelector = if (proxySettings.type == ProxyType.SYSTEM) {
                    val search = ProxySearch()
                    if (OS.isLinux()) {
                        search.addStrategy(ProxySearch.Strategy.GNOME)
                        search.addStrategy(ProxySearch.Strategy.KDE)
                        search.addStrategy(ProxySearch.Strategy.ENV_VAR)
                        search.addStrategy(ProxySearch.Strategy.FIREFOX)
                    } else if (OS.isWindows()) {
                        search.addStrategy(ProxySearch.Strategy.WIN)
                        search.addStrategy(ProxySearch.Strategy.FIREFOX)
                        search.addStrategy(ProxySearch.Strategy.JAVA)
                    } else {
                        search.addStrategy(ProxySearch.Strategy.OS_DEFAULT)
                    }
                    search.proxySelector
                } else {
                    ProxyUtil.buildPacSelectorForUrl(proxySettings.configurationUrl)
                }

                // Takes the first non-DIRECT proxy for a fixed URI. If the list is null or every
                // entry is DIRECT, the builder is returned without a proxy or an authenticator.
                val proxies = proxySelector.select(URI(stringTable[8]))
                val proxy = proxies?.find { it.type() != Proxy.Type.DIRECT } ?: return builder
                Logger.debug(stringTable[9] + proxy)
                builder.proxy(proxy)
            } else {
                builder.proxy(
                    Proxy(
                        proxySettings.type.toJavaType(),
                        InetSocketAddress(proxySettings.host, proxySettings.port)
                    )
                )
            }

            // Reached only after a proxy has been set, so the authenticator is added only when
            // requests go through a proxy.
            builder.proxyAuthenticator(ProxyAuthenticator(settingsManager))
        } catch (ex: Throwable) {
            Logger.info(ex, stringTable[18])
        }

        return builder
    }

    /**
     * Replaces the default TLS setup only when the certificate manager returns a context. A null
     * context, or an exception (which is logged), leaves the platform defaults in place.
     */
    private fun setupTrustedCertificates(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        try {
            certificateManager.currentContext()?.let { context ->
                builder.sslSocketFactory(context.socketFactory, context.trustManager)
            }
        } catch (e: Throwable) {
            Logger.error(e, stringTable[19])
        }
        return builder
    }

    /**
     * setupProxy returns early for DISABLED and handles SYSTEM and AUTOMATIC itself, so from there
     * only HTTP and SOCKS arrive here. Any type reaching the else branch throws
     * IllegalStateException.
     */
    private fun ProxyType.toJavaType(): Proxy.Type {
        return when (this) {
            ProxyType.DISABLED -> Proxy.Type.DIRECT
            ProxyType.HTTP -> Proxy.Type.HTTP
            ProxyType.SOCKS -> Proxy.Type.SOCKS
            else -> error(stringTable[4])
        }
    }
}
