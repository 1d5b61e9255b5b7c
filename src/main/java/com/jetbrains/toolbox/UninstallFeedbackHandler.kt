package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UninstallFeedback
import org.tinylog.kotlin.Logger

class UninstallFeedbackHandler(
    private val locals: LocalApplications,
    private val openUrl: (RemoteFeedItem, UninstallFeedback) -> Unit
) : ApplicationHandler() {
    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        val uninstallRemoteItem: RemoteFeedItem = item.feedItem
        val uninstallFeedback: UninstallFeedback = uninstallRemoteItem.uninstall?.feedback ?: return
        val type: String = item.applicationType

        val haveOtherChannelsOfTheType = locals.localItems.value.any { other ->
            other.applicationType == type
                && other.channelId != item.channelId
                && !other.isDetected
        }
        if (haveOtherChannelsOfTheType) {
            Logger.info(STRINGS[2] + type)
            return
        }

        Logger.info(STRINGS[3] + type + STRINGS[4])
        openUrl.invoke(uninstallRemoteItem, uninstallFeedback)
    }

    override val name: String
        get() = STRINGS[1]

    private companion object {
        // Encoded string table, decoded once when the class is loaded.
        private val STRINGS: Array<String> = buildStrings()

        private fun buildStrings(): Array<String> {
            val table = arrayOfNulls<String>(6)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 6
            var offset = -1
            next@ while (true) {
                var key = 87
                offset++
                var chunk = packed.substring(offset, offset + chunkLength)
                var lastPart = false
                while (true) {
                    table[count++] = decode(key, toKeyedChars(chunk))
                    offset += chunkLength
                    if (offset < packedLength) {
                        chunkLength = packed[offset].code
                        if (!lastPart) continue@next
                    } else if (lastPart) {
                        @Suppress("UNCHECKED_CAST")
                        return table as Array<String>
                    } else {
                        packed = ""
                        packedLength = packed.length
                        chunkLength = 0x1f
                        offset = -1
                    }
                    key = 56
                    offset++
                    chunk = packed.substring(offset, offset + chunkLength)
                    lastPart = true
                }
            }
        }

        private fun toKeyedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 102
                    1 -> 81
                    2 -> 56
                    3 -> 96
                    4 -> 23
                    5 -> 123
                    else -> 4
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
