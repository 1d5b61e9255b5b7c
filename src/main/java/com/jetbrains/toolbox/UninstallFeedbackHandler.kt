/*
 * Reacts to an application being uninstalled by handing its remote feed item and uninstall
 * feedback to the injected openUrl callback, but only when no other qualifying local channel of
 * the same application type remains. The handler reads the current snapshot of locals.localItems
 * and logs which branch it took. Log messages and the handler name come from a string table built
 * once in the companion object when the class loads.
 */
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
        // When the feed item has no uninstall section or that section has no feedback, the elvis
        // return ends the handler with no log and no callback.
        val uninstallFeedback: UninstallFeedback = uninstallRemoteItem.uninstall?.feedback ?: return
        val type: String = item.applicationType

        // A remaining channel counts only if it has the same applicationType, a different
        // channelId and isDetected false; the channelId test keeps the uninstalled item itself
        // from matching.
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
        // Reached only when no qualifying channel of this type is left in the snapshot, so the
        // callback is skipped while another channel of the type is still installed.
        openUrl.invoke(uninstallRemoteItem, uninstallFeedback)
    }

    override val name: String
        get() = STRINGS[1]

    private companion object {
        // Encoded string table, decoded once when the class is loaded.
        private val STRINGS: Array<String> = buildStrings()

        /**
         * Walks the first packed string chunk by chunk: each chunk is decoded into the next table
         * slot, and the character right after it gives the next chunk's length. When the first
         * string is used up, the walk moves to the second string, starting with a 41-character
         * chunk, and it returns once that one is used up too. Each chunk fills one of the 6 slots.
         */
        private fun buildStrings(): Array<String> {
            val table = arrayOfNulls<String>(6)
            var count = 0
            var packed = "\u0018\u0012Dh\u0006Y3X2]jOQ%I7Sg\u000C\\A~r\u0007R2\u000C0Yg\u0001Y%@ \u0011i\u0009\u00174D6\u0011r\u0000X,\u000C Eg\u0016\u0017)B Eg\u0003[%H\u007F\u0011h\u0000\u0017&I6Ud\u000ET+\u000C2Bm\u000AS`J<C&"
            var packedLength = packed.length
            var chunkLength = 1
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
                        // The length character is skipped by the offset++ before the next
                        // substring, so it never ends up in a decoded string.
                        chunkLength = packed[offset].code
                        if (!lastPart) continue@next
                    } else if (lastPart) {
                        @Suppress("UNCHECKED_CAST")
                        return table as Array<String>
                    } else {
                        packed = "\u001F\u001Ak1A\$\u001C8\u0006rxI&Y:\u000Ba;Dy\u001C*\u0001exC\"O*Ic0N-R;\u0005 7Ic\u0010~\u001Ea+\u000F6R7\u0007s,N/P;\u000D\u0001w"
                        packedLength = packed.length
                        chunkLength = 41
                        offset = -1
                    }
                    // Chunks from the second packed string use key 56; continue@next only runs
                    // while lastPart is false, so chunks from the first string use key 87.
                    key = 56
                    offset++
                    chunk = packed.substring(offset, offset + chunkLength)
                    lastPart = true
                }
            }
        }

        /**
         * Single-character chunks are first XORed with 4, and decode then applies its usual mask
         * as well.
         */
        private fun toKeyedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions and is combined with the key, so with key 87
                // a character at index 8 (8 % 7 = 1, mask 81) is XORed with 87 xor 81 = 6.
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
