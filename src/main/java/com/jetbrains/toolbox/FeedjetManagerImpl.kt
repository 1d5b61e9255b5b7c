package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import java.net.URI
import org.tinylog.kotlin.Logger

@Suppress("NewApi")
class FeedjetManagerImpl(
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
    private val installHandlers: List<RemoteFeedItemInstallHandler>,
    private val notifications: Notifications,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader
) : FeedjetManager, ProtocolHandler {
    private val emitProposeInstallItem = Signal<RemoteFeedItem>()

    override fun canHandle(uri: URI): Boolean {
        return uri.host == strings[33] && uri.path.startsWith(strings[39])
    }

    override suspend fun handle(uri: URI) {
        val query = parseQuery(uri)
        val url = query[strings[19]] as String? ?: return
        Logger.info(strings[7] + url)
        val session = downloadManager.createSession();
        val progress = progressManager.createProgress(i18n.tr(strings[22]), ActionProgress.ProgressType.INFERIOR, true)
        try {
            val (result, bytes) = session.getAsync(url, 1048576L, progress)
            when (result) {
                is DownloadResult.Cancelled -> return
                is DownloadResult.NotModified -> error(strings[10] + result)
                is DownloadResult.Failed -> {
                    Logger.warn(strings[37] + url + strings[2] + result.error)
                    val errorMessage = i18n.tr(strings[34], result.error)
                    notifications.showErrorMessage(errorMessage)
                    return
                }
                is DownloadResult.NotConnected -> {
                    Logger.warn(strings[36] + url + strings[24] + result.error)
                    if (!result.isProxyAuthenticationError) {
                        val errorMessage = i18n.tr(strings[31], result.error)
                        notifications.showErrorMessage(errorMessage)
                    }
                    return
                }
                is DownloadResult.Downloaded -> {
                    Logger.debug(strings[3] + url + strings[14] + result.lastModified)
                    val promoJSON = try {
                        applicationFeedJSONLoader.parse(url, bytes)
                    } catch (e: Throwable) {
                        Logger.warn(strings[29] + url + " " + e.message)
                        val errorMessage = i18n.tr(strings[1])
                        notifications.showErrorMessage(errorMessage)
                        return
                    }
                    val size = promoJSON.feedItems.size
                    Logger.info(strings[23] + size + strings[30] + url)
                    promoJSON.feedItems.forEach { item ->
                        Logger.debug(item.presentableFullNameAndVersionAndBuild)
                    }
                    Logger.debug(strings[9] + url)
                    if (size == 1) {
                        val item = promoJSON.feedItems.first()
                        val match = installHandlers.any { it.isSupportedFeedjetItem(item) }
                        if (match) {
                            Logger.info(strings[32] + item.presentableFullNameAndVersionAndBuild)
                            emitProposeInstallItem(item)
                        } else {
                            Logger.warn(strings[15] + item + strings[18] + url)
                            val errorMessage = i18n.tr(strings[6])
                            notifications.showErrorMessage(errorMessage)
                            return
                        }
                    } else {
                        Logger.warn(strings[26])
                        val errorMessage = i18n.tr(strings[27])
                        notifications.showErrorMessage(errorMessage)
                        return
                    }

                }
            }
        } finally {
            progress.close()
        }

    }

    suspend fun installFeedjet(tool: RemoteFeedItem) {
        Logger.info(strings[12] + tool)
        installHandlers.firstOrNull { it.isSupportedFeedjetItem(tool) }?.let {
            it.installFeedjetItem(tool)
        }
    }

    val proposeInstallItem: Slot<RemoteFeedItem>
        get() = emitProposeInstallItem.slot

    companion object {
        private val strings = decodeStrings()

        // Decodes the class's encoded string table.
        private fun decodeStrings(): Array<String> {
            val strings = Array<String>(40) { "" }
            var stringIndex = 0
            var encodedString = ""
            var length = "".length
            var currentByte: Int = '*'.code
            var currentIndex = -1
            outer@ while (true) {
                var nextEncodedStringLength: Int = 55
                currentIndex++
                var chunk = encodedString.substring(currentIndex, currentIndex + currentByte)
                var pass = -1
                while (true) {
                    val chars = decodeString(nextEncodedStringLength, chunk.toDecodeChars())
                    when (pass) {
                        0 -> {
                            strings[stringIndex++] = chars
                            currentIndex += currentByte
                            if (currentIndex < length) {
                                currentByte = encodedString[currentIndex].code
                            } else {
                                return strings
                            }
                        }
                        else -> {
                            strings[stringIndex++] = chars
                            currentIndex += currentByte
                            if (currentIndex < length) {
                                currentByte = encodedString[currentIndex].code
                                continue@outer
                            }
                            encodedString = ""
                            length = "".length
                            currentByte = '2'.code
                            currentIndex = -1
                        }
                    }
                    nextEncodedStringLength = 109
                    currentIndex++
                    chunk = encodedString.substring(currentIndex, currentIndex + currentByte)
                    pass = 0
                }
            }
        }

        private fun String.toDecodeChars(): CharArray {
            val chars = this.toCharArray()
            return when {
                chars.size >= 2 -> chars
                else -> {
                    chars[0] = (43).xor(chars[0].code).toChar()
                    chars
                }
            }
        }

        private fun decodeString(num: Int, chars: CharArray): String {
            val s = num
            var i = 0
            val size = chars.size
            while (size > i) {
                val char = chars[i]
                val offset = when (i++ % 7) {
                    0 -> 22
                    1 -> 9
                    2 -> 114
                    3 -> 34
                    4 -> 79
                    5 -> 67
                    else -> 43
                }
                chars[i - 1] = char.code.xor(s.xor(offset)).toChar()
            }
            return String(chars).intern()
        }
    }
}
