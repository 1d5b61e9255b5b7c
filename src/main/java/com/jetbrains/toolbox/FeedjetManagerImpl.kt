/*
 * Handles an incoming URI by reading a URL from its query, downloading that URL and parsing the
 * bytes as an application feed. If the feed holds exactly one item that some install handler
 * supports, the item is emitted on a signal, and subscribers of proposeInstallItem decide what to
 * do with it. installFeedjet later passes an item to the first handler that supports it. Every
 * failure path logs, usually shows an error notification, and returns; the progress object created
 * for each request is closed in a finally block. All log text and message keys come from a
 * 40-entry string table that the companion object builds once by XOR-decoding two packed literals.
 */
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
    /**
     * handle emits into this signal and the proposeInstallItem getter exposes its slot, so emitted
     * items reach outside code only through that slot.
     */
    private val emitProposeInstallItem = Signal<RemoteFeedItem>()

    override fun canHandle(uri: URI): Boolean {
        // The host must equal one table entry and the path must start with another; any other URI
        // is left to other protocol handlers.
        return uri.host == strings[33] && uri.path.startsWith(strings[39])
    }

    override suspend fun handle(uri: URI) {
        val query = parseQuery(uri)
        // When the query has no URL parameter, the method returns before a session or a progress
        // object is created, so no cleanup is needed.
        val url = query[strings[19]] ?: return
        Logger.info(strings[7] + url)
        val session = downloadManager.createSession();
        // The progress object is created before the try, so the finally block closes it on every
        // exit, including early returns and thrown errors.
        val progress = progressManager.createProgress(i18n.tr(strings[22]), ActionProgress.ProgressType.INFERIOR, true)
        try {
            // The second argument passed to getAsync is 1048576, that is 1024 × 1024.
            val (result, bytes) = session.getAsync(url, 1048576L, progress)
            // Cancelled returns without a notification. NotModified throws through error();
            // nothing here catches it, so it propagates once progress has been closed.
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
                    // A proxy authentication error is logged but not shown to the user. Every
                    // other connection error is also shown as a notification.
                    if (!result.isProxyAuthenticationError) {
                        val errorMessage = i18n.tr(strings[31], result.error)
                        notifications.showErrorMessage(errorMessage)
                    }
                    return
                }
                is DownloadResult.Downloaded -> {
                    Logger.debug(strings[3] + url + strings[14] + result.lastModified)
                    // Any Throwable from parsing is caught, so a malformed feed ends in a
                    // notification rather than an exception.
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
                    // Only a feed with exactly one item goes on. A feed with zero items or with
                    // two or more items takes the else branch.
                    if (size == 1) {
                        val item = promoJSON.feedItems.first()
                        // This uses the same predicate as installFeedjet, so an emitted item will
                        // find a handler there.
                        val match = installHandlers.any { it.isSupportedFeedjetItem(item) }
                        if (match) {
                            Logger.info(strings[32] + item.presentableFullNameAndVersionAndBuild)
                            // handle does not install anything itself; it only notifies
                            // subscribers of the slot.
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

    override suspend fun installFeedjet(tool: RemoteFeedItem) {
        Logger.info(strings[12] + tool)
        // When several handlers support the item, only the first in list order is used. When none
        // does, the call does nothing and shows no message.
        installHandlers.firstOrNull { it.isSupportedFeedjetItem(tool) }?.let {
            it.installFeedjetItem(tool)
        }
    }

    override val proposeInstallItem: Slot<RemoteFeedItem>
        get() = emitProposeInstallItem.slot

    companion object {
        /**
         * The table is filled when the companion object is initialised, so every index used above
         * must be below 40.
         */
        private val strings = decodeStrings()

        // Decodes the class's encoded string table.
        private fun decodeStrings(): Array<String> {
            // Slots are filled in reading order across both literals.
            val strings = Array<String>(40) { "" }
            var stringIndex = 0
            // After its first character, the literal is read as records: one character whose code
            // is the record length, followed by that many characters.
            var encodedString = "'/uV 5\u001E\u0011yE\u001E!z\u001B\u0001qDP15\u0017\u0012<UV 5\u0014\u001DrJ\u001E&z\u000D\u0018x\u0001P*aX\u0016y\u0001L t\u001C\u0009\u0001X\$|\u0014\u0011x\u001B\u001E\u001DeQ2{\u0014\u001B}E[!5\u000C\u001Cy\u0001X p\u001CTxN]0x\u001D\u001Ah\u0001\u0001'\u0001''oQe|\u0016\u0007h@R)p\u000ATh@U fX\u0000tD\u001E1z\u0017\u0018<NXea\u0010\u0011<MW+~\u001F`\u001E)|\u0016\u001F<O_(p\u000BThI[es\u001D\u0011x\u0001Z*v\u000D\u0019yOJe\u0001'\u0014g[ qX\u0010sBK(p\u0016\u0000<S[\$qBT\u001CtP m\u0008\u0011\u007FU[!5\u001C\u001BkOR*t\u001CTnDM0y\u000CN<\u0001'\u001FhP6a\u0019\u0018pHP\"5\u000C\u001Cy\u0001J*z\u0014TsG\u001E\$5\u0014\u001DrJ\u0004e\u0001'\u0010\u000D\u001E)t\u000B\u0000<LQ!|\u001E\u001DyE\u001E\u0013oQe|\u0016\u0007h@R)p\u000ATh@U fX\u0001'\u0001'\u0016\u0001Q#5\u000C\u001Cy\u0001X p\u001CTxN]0x\u001D\u001Ah\u0001\u0004G[ q"
            var length = encodedString.length
            // The first record is read with a length of 1 and no length character. After each
            // record, the next character supplies the length of the following record.
            var currentByte: Int = 1
            var currentIndex = -1
            outer@ while (true) {
                // Records from the first literal are decoded with 55 as the key.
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
                                // Decoding ends once the second literal is used up.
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
                            // When the first literal is used up, reading switches to the second
                            // literal and the cursor is reset. Its first record is again read with
                            // an implied length of 1.
                            encodedString = "}\u0001}\u001A7\u000B~+K@![\u0010w*\u0002Z)\u0014\u0008? D\u000E'[\u0008v!I\u0005)\u0001~+\u0002\u0002AD\u0001}7/\u000CzoDK#\u001FD{ A[+\u001E\u000AkoMHf\u001ADs&LEf\u0016\u0011l;\u0002F)\u0017\u0000?*ZO%\u000F\u0008foM@#[\u0001q;PW\$/\u000CzoNG(\u0010D{ G]f\u0015\u000BkoLO+\u001ED~oQG(\u001C\u0008zoVA)\u0017\u0001}\"8\u000Bj#F\u000E(\u0014\u0010??C\\5\u001EDk'G\u000E \u001E\u0001{oFA%\u000E\u0009z!V\u000E\u000E[\u0001q;PG#\u0008Dy=MCf\u00168\u000Bj#F\u000E(\u0014\u0010?,M@(\u001E\u0007ku\u0002Uv\u0006\u0015+\u0016p?M]/\u0015\u0003?;M\u000E/\u0015\u0017k.NBf\u0005\u000F\u000Bp#Q58\u000Bj#F\u000E(\u0014\u0010?+MY(\u0017\u000B~+\u0002Z.\u001EDy*GJf\u001F\u000B|:OK(\u000FDp)\u0002Z.\u001EDs&LE|[\u001F/2\u0001}\u00158\u000Bj#F\u000E(\u0014\u0010?,M@(\u001E\u0007koVAf\u0010/\u000CzoFA1\u0015\u0008p.F\u000E)\u001DD\u0001}\u0008T\u000Dq<VO*\u0017"
                            length = encodedString.length
                            currentByte = 1
                            currentIndex = -1
                        }
                    }
                    // Records from the second literal are decoded with 109 as the key. pass is set
                    // to 0 so later records stay on the branch that can return.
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
                    // A one-character chunk is XORed with 43 before the general decoding step.
                    // Index 0 is read here, so the chunk must not be empty.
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
                // The mask cycles through seven constants by position. For example, index 8 uses
                // the second constant, 9, because 8 % 7 is 1.
                val offset = when (i++ % 7) {
                    0 -> 22
                    1 -> 9
                    2 -> 114
                    3 -> 34
                    4 -> 79
                    5 -> 67
                    else -> 43
                }
                // Each character is XORed with the key XORed with the position constant, and the
                // result is written back into the same array.
                chars[i - 1] = char.code.xor(s.xor(offset)).toChar()
            }
            // intern returns the canonical pooled instance of the decoded text.
            return String(chars).intern()
        }
    }
}
