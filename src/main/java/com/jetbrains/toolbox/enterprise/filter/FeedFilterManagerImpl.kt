/*
 * Narrows a downloaded application feed to the tool builds that an enterprise server allows.
 * filter() returns the input untouched when no enterprise configuration exists. Otherwise
 * getFilter() gets an enterprise token, requests the filter from the configured server URL with
 * machine parameters appended as query arguments, and parses the JSON body. The tool list is
 * grouped into a map from application type to allowed builds, and only feed items whose type and
 * build both appear in it are kept. Token, HTTP-status and parse failures in getFilter() yield an
 * empty filter, which removes every item.
 */
package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.toolbox.ApplicationFeedDownloaderResult
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getTokenOrThrow
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.FeedFilter
import com.jetbrains.toolbox.enterprise.SettingsRequest
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

class FeedFilterManagerImpl(
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager,
    private val enterpriseManager: EnterpriseConfigManager,
) : FeedFilterManager {

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table: two encoded parts, each split into length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            // The two encoded parts together must yield exactly 17 chunks: more would overflow the
            // array, and fewer would leave nulls behind the unchecked cast.
            val decoded = arrayOfNulls<String>(17)
            var count = 0
            var encoded = "UJ\u000EO\u001E{u\u001AR\u0010\u000E\u0006xu\u0001DT\u0002\u0000\u0019\u0004\u000E\u0018wr ,\u000Bzt\u0019U\u0010\u0008\u000F`:\u0002IUO\u000Cq\u007F\u0012\u0001V\u0006\u0006`\u007F\u0004\u0001V\u001D\u0005y:\u000D)\u000Fq~VGY\u0003\u001EqhL\u0001\u0009\u0000\u0019B\u007F\u0004RY\u0000\u0004\u0010@\u000BdsYGU\u000A\u000E9|\u001FMD\u000A\u0018"
            var length = encoded.length
            // The first chunk's length is fixed at 2, and each later length comes from the prefix
            // char before its chunk. The offset starts at -1 because the loop increments it first
            // to step over that prefix.
            var chunkLength = 2
            var offset = -1
            // This per-part key is mixed into every character in decode(). The second part uses
            // key 7 and a first chunk length of 1.
            var key = 67
            var secondPart = false
            while (true) {
                offset++
                val chunk = encoded.substring(offset, offset + chunkLength)
                decoded[count++] = decode(key, toXorChars(chunk))
                offset += chunkLength
                // Another char after the chunk means a further chunk follows, and that char's code
                // is its length.
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                // Decoding ends once the second part is exhausted.
                if (secondPart) {
                    break
                }
                encoded = "u(eAp;\\\u0011\u0011Y^\"7A\u0000T_A;;\\ITXAp0]E\u0012NK4~T\u000C\u0018_K\"d\u0012\u0001u\u000E_A?2P\u000A\u000C}K\"-[\u000A\u001A\u0001u\u001DhO>0]\u0011TYK1:\u0012\u0011\u001CN\u000E6;W\u0001TMG<*W\u0017N\u000B\u0001u\u0001u\u0015mK5:\u0012\u0003\u001DGZ5,\u0012\u000C\u001A\u000BH%2^_T"
                length = encoded.length
                chunkLength = 1
                offset = -1
                key = 7
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            // A single-character chunk gets an extra XOR with 0x73 before the shared decoding;
            // longer chunks pass through unchanged.
            if (cs.size < 2) cs[0] = (cs[0].code xor 0x73).toChar()
            return cs
        }

        private fun decode(i: Int, cs: CharArray): String {
            for (o in cs.indices) {
                // Each char is XORed with the key combined with one of seven constants chosen by
                // position modulo 7, so position 8 uses the constant for remainder 1.
                cs[o] = (cs[o].code xor (i xor when (o % 7) {
                    0 -> 44
                    1 -> 41
                    2 -> 87
                    3 -> 89
                    4 -> 53
                    5 -> 98
                    else -> 115
                })).toChar()
            }
            // Interned so that equal decoded strings share one instance.
            return String(cs).intern()
        }
    }

    /**
     * Used to express the size argument 5 * 1048576 = 5242880 bytes in getFilter().
     */
    private val megabyte = 1024 * 1024

    override suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult {
        // Without an enterprise configuration there is nothing to filter
        if (enterpriseManager.solidConfig.value == null) {
            return updateFeeds
        }

        // Get available versions
        val availableVersions = mutableMapOf<String, MutableSet<String>>()
        // An empty filter leaves the map empty, so every feed item is then dropped below.
        val filter = getFilter()
        // Duplicate builds for the same appType collapse in the set.
        filter.tools.forEach {
            val builds = availableVersions[it.appType]
            if (builds != null) {
                // we have multiple versions of the same product, add them all to the set
                builds.add(it.build)
            } else {
                // otherwise, create a set with the first one
                availableVersions[it.appType] = mutableSetOf(it.build)
            }
        }

        // Filtering
        val items = mutableListOf<RemoteFeedItem>()
        // Keeps feed items in their original order; both lookups are exact string matches.
        updateFeeds.feedItems.forEach feedLoop@{ feedItem ->
            // check the item type is allowed
            val availableBuilds = availableVersions[feedItem.applicationType] ?: return@feedLoop
            // Filter out all feed items whose version-product does not match the prescribed lists
            if (!availableBuilds.contains(feedItem.build)) {
                return@feedLoop
            }
            items.add(feedItem)
        }

        // copy keeps every other field of the downloader result and replaces only the item list.
        return updateFeeds.copy(feedItems = items)
    }

    private suspend fun getFilter(): FeedFilter {
        val emptyFilter = FeedFilter(emptyList())
        // Re-reads the configuration, so a missing server URL also produces the empty filter.
        val hubUrl = enterpriseManager.solidConfig.value?.tbeServerUrl ?: return emptyFilter

        // The session supplies the coroutine context for token retrieval and also performs the
        // HTTP request.
        val session = downloadManager.createSession()
        val token = try {
            withContext(session) { Authenticator.enterprise.getTokenOrThrow(accountManager) }
        } catch (e: Throwable) {
            // if there is an error getting the token, send back... no filter
            Logger.info(e, strings[9] + e.message)
            return emptyFilter
        }

        // A path from the string table is appended directly to the server URL before the machine
        // parameters are added.
        val urlWithParams = addToolboxMachineParameters("${hubUrl}${strings[7]}")
        // The response is split into a result status and raw body bytes, and the token's
        // authorization header is sent with the request.
        val (result, body) = session.getAsync(urlWithParams, 5L * megabyte, null, token.authorizationHeader)
        // A non-successful response is logged at debug level with the URL and result, then treated
        // as no filter.
        if (!result.isSuccessful) {
            Logger.debug("${strings[4]}$urlWithParams${strings[0]}$result")
            return emptyFilter
        }

        val filter = try {
            // The body bytes are decoded as text and parsed with the shared jsonx instance;
            // malformed JSON falls through to the empty filter.
            jsonx.decodeFromString(FeedFilter.serializer(), body.decodeToString())
        } catch (e: Throwable) {
            Logger.warn(e, "${strings[13]}${e.message}")
            return emptyFilter
        }
        Logger.info("${strings[5]}${filter.tools.size}${strings[1]}")
        Logger.debug("${strings[16]}$filter")
        return filter
    }

    /**
     * Builds a SettingsRequest with no tools only to read its version, OS, OS version and
     * architecture. These are added as four query parameters, and toHttpUrl throws on a malformed
     * URL.
     */
    private fun addToolboxMachineParameters(url: String): String {
        val request = SettingsRequest(tools = emptyList())
        return url.toHttpUrl().newBuilder()
            .addQueryParameter(strings[11], request.toolboxVersion)
            .addQueryParameter(strings[2], request.os)
            .addQueryParameter(strings[6], request.osVersion)
            .addQueryParameter(strings[3], request.arch)
            .build().toString()
    }
}
