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
            val decoded = arrayOfNulls<String>(17)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 10
            var offset = -1
            var key = 67
            var secondPart = false
            while (true) {
                offset++
                val chunk = encoded.substring(offset, offset + chunkLength)
                decoded[count++] = decode(key, toXorChars(chunk))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 17
                offset = -1
                key = 7
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) cs[0] = (cs[0].code xor 0x73).toChar()
            return cs
        }

        private fun decode(i: Int, cs: CharArray): String {
            for (o in cs.indices) {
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
            return String(cs).intern()
        }
    }

    private val megabyte = 1024 * 1024

    override suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult {
        // Without an enterprise configuration there is nothing to filter
        if (enterpriseManager.solidConfig.value == null) {
            return updateFeeds
        }

        // Get available versions
        val availableVersions = mutableMapOf<String, MutableSet<String>>()
        val filter = getFilter()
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
        updateFeeds.feedItems.forEach feedLoop@{ feedItem ->
            // check the item type is allowed
            val availableBuilds = availableVersions[feedItem.applicationType] ?: return@feedLoop
            // Filter out all feed items whose version-product does not match the prescribed lists
            if (!availableBuilds.contains(feedItem.build)) {
                return@feedLoop
            }
            items.add(feedItem)
        }

        return updateFeeds.copy(feedItems = items)
    }

    private suspend fun getFilter(): FeedFilter {
        val emptyFilter = FeedFilter(emptyList())
        val hubUrl = enterpriseManager.solidConfig.value?.tbeServerUrl ?: return emptyFilter

        val session = downloadManager.createSession()
        val token = try {
            withContext(session) { getTokenOrThrow(Authenticator.enterprise, accountManager) }
        } catch (e: Throwable) {
            // if there is an error getting the token, send back... no filter
            Logger.info(e, strings[9] + e.message)
            return emptyFilter
        }

        val urlWithParams = addToolboxMachineParameters("${hubUrl}${strings[7]}")
        val (result, byteArray) = session.getAsync(urlWithParams, 5L * megabyte, null, token.authorizationHeader)
        if (!result.isSuccessful) {
            Logger.debug("${strings[4]}$urlWithParams${strings[0]}$result")
            return emptyFilter
        }

        val filter = try {
            jsonx.decodeFromString(FeedFilter.serializer(), byteArray.decodeToString())
        } catch (e: Throwable) {
            Logger.warn(e, "${strings[13]}${e.message}")
            return emptyFilter
        }
        Logger.info("${strings[5]}${filter.tools.size}${strings[1]}")
        Logger.debug("${strings[16]}$filter")
        return filter
    }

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
