/*
 * Resolves the endpoints and client settings used to sign in to the account service.
 * fetchOAuthUrls chooses a config URL, downloads it through a DownloadManager session under a
 * hidden progress, and passes the bytes to getOAuthUrlFromConfig, which parses them as XML and
 * reads two elements into a JBAAuthUrls. On snapshot builds, non-empty values in the internal
 * settings override the config URL, client id and base URL; otherwise constants are used. Log
 * texts, error texts and tag names come from a string table that is built once when the companion
 * object is initialised.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.errorResult
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger

class JetBrainsAccountConfig(
    private val progressManager: ProgressManager,
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
) {
    /**
     * Built from the authorize URL constant alone, without any download.
     */
    val fallbackUrls = JBAAuthUrls(JBAConstants._oauthAuthorizeUrl)

    /**
     * Throws rather than falling back: a failed download raises through error(), and a bad
     * document raises through errorResult.
     */
    suspend fun fetchOAuthUrls(): JBAAuthUrls {
        val jbaConfigUrl = getJBAConfigUrl()
        Logger.debug(strings[7] + jbaConfigUrl)

        val session = downloadManager.createSession()

        return progressManager
            .createProgress(strings[9], ActionProgress.ProgressType.HIDDEN, true)
            .use {
                // The progress handle is passed into the download, and `use` closes it whether the
                // download finishes or throws.
                val downloadResult = session.getAsync(jbaConfigUrl, 10240L, it)

                when (downloadResult.first) {
                    is DownloadResult.Downloaded -> {
                        getOAuthUrlFromConfig(downloadResult.second)
                    }

                    else -> {
                        // error() throws an IllegalStateException whose message names the URL and
                        // the non-downloaded result.
                        error(strings[0] + jbaConfigUrl + strings[15] + downloadResult.first)
                    }
                }
            }
    }

    private fun getJBAConfigUrl(): String {
        if (Build.isSNAPSHOT) {
            // Settings are read through `.value` on every call, so a changed setting applies to
            // the next fetch.
            val configUrl = settingsManager.settings.value.internal.jetbrains_account?.config_url
            if (!configUrl.isNullOrEmpty()) {
                Logger.warn(strings[13] + configUrl)
                return configUrl
            }
            // On a snapshot build with no override, the snapshot constant is used instead of the
            // release one.
            return JBAConstants._snapshotOAuthConfigUrl
        }
        return JBAConstants._oauthConfigUrl
    }

    /**
     * Same override rule as the config URL, but the override is returned without logging.
     */
    fun getOAuthClientId(): String {
        if (Build.isSNAPSHOT) {
            val clientIdFromDiskSettings = settingsManager.settings.value.internal.jetbrains_account?.oauth2_client_id
            if (!clientIdFromDiskSettings.isNullOrEmpty()) {
                return clientIdFromDiskSettings
            }
        }
        return JBAConstants._oauthClientId
    }

    fun getJbaBaseUrl(): String {
        if (Build.isSNAPSHOT) {
            val baseUrlFromDiskSettings = settingsManager.settings.value.internal.jetbrains_account?.base_url
            if (!baseUrlFromDiskSettings.isNullOrEmpty()) {
                return baseUrlFromDiskSettings
            }
        }
        return JBAConstants._jbaBaseUrl
    }

    fun getOAuthUrlFromConfig(data: ByteArray): JBAAuthUrls {
        val documentBuilder = DocumentBuilderFactory.newInstance().apply {
            // the config comes from the network, so external entities and DTDs are not loaded
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }.newDocumentBuilder()
        // A missing element makes item(0) return null, and the textContent access that follows
        // throws into the catch below.
        try {
            val document = ByteArrayInputStream(data).use {
                documentBuilder.parse(it)
            }

            val authUrl = document.getElementsByTagName(strings[18]).item(0).textContent
            val tokenUrl = document.getElementsByTagName(strings[1]).item(0).textContent
            // textContent can still be null on some node types, so both values are checked before
            // they are used.
            if (authUrl != null && tokenUrl != null) {
                return JBAAuthUrls(authUrl = authUrl, tokenUrl = tokenUrl)
            }
        } catch (t: Throwable) {
            errorResult(strings[3] + t.message, t)
        }

        // errorResult must never return, since the function ends here without a value.
        errorResult(strings[10])
    }

    companion object {
        @JvmStatic
        var handlers: Array<ApplicationHandler>? = null

        /**
         * Filled once when the companion object is loaded; every index used above must be below
         * 19.
         */
        private val strings: Array<String> = unpackStrings()

        // The strings are kept XOR-encoded in two packed blobs of length-prefixed segments, each blob with its own key
        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(19)
            var index = 0
            val blobs = arrayOf("ZK%1V<:aV.e\u0017<6`E)v\u0017<6{O\$1Y0-.A%1E:8j\u0003&cX2y\u000EzL+tYr<`G0~^1-\u0001/!ZK%1V<:aV.e\u0017<6`E)v\u00176*.M/e\u0017)8bJ\$+\u0017\u0001/\u0001/\u0001/ ZK%1V<:aV.e\u0017<6`E)v\u00176*.Q%pS\u007F?|L-1\u0001/\u001A\\F!u^1>.W(t\u0017>:mL5\u007FC\u007F:aM&xP", "\u000D\u001Crf\u0001km6\u0001y2@ka7\u0012~!@fo4\u0011df\u000Eg.8\u0010s4\u0005{}<\u0007\u0001x\u0001x7\u000D\u001Crf\u0001km6\u0001y2@ka7\u0012~!@ij=\u0006r5\u0013(g*Tc'\u000Bm`y\u0012e)\u000D(z1\u001175\u0005|z0\u001Ap5Z(\u0001x\u0002cT\u0001x\u0001x\u00168\u0001c.\u000Fzg#\u0015c/\u000Ff#<\u001As6\u000Fa`-")
            val firstLengths = charArrayOf('\u002a', '\u0025')
            val keys = intArrayOf(85, 2)
            for (blob in blobs.indices) {
                val packed = blobs[blob]
                // The first segment of each blob takes its length from firstLengths. Starting at
                // -1 lets the increment land on 0.
                var length = firstLengths[blob].code
                var position = -1
                while (true) {
                    position++
                    result[index++] = decode(keys[blob], toChars(packed.substring(position, position + length)))
                    position += length
                    if (position >= packed.length) {
                        break
                    }
                    // Every later segment is preceded by one character whose code is its length,
                    // so the next pass skips that character. For example, the first blob reads 42
                    // characters (0x2a), then reads a length from position 42 and starts at 43.
                    length = packed[position].code
                }
            }
            // The cast holds only if the two blobs together yield exactly 19 segments.
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-character segments get this extra XOR with 0xc before decode.
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 91
                    1 -> 118
                    2 -> 21
                    3 -> 68
                    4 -> 98
                    5 -> 10
                    else -> 12
                }
                // Each character is XORed with the blob key combined with a mask that repeats
                // every 7 positions. For key 85 at i = 0 this is 85 xor 91 = 14.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern() makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
