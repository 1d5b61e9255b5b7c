/*
 * Pairs an optional local channel and a remote feed item with an optional patch sequence for
 * reaching that item. As a data class, equality and copy cover all three fields. toString and
 * toDebugString join companion string table entries with the fields, and the debug form omits
 * patches and shows only the channel id.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

data class InstallItem(
    val channel: LocalChannel?,
    val remoteItem: RemoteFeedItem,
    val patches: InstallPatchSequence?
) {
    companion object {
        private val messages = arrayOf("³ÐñÜ´´Ç°îÊãßÐöÜÇÈðÍÐ".toXorChars().decodeChars(86), "{ÎÚÐïÊ»Ù±".toXorChars().decodeChars(47), "ÂÊÃÇ§Ð±Í".toXorChars().decodeChars(86), "åÐàà".toXorChars().decodeChars(86), "m¢@B\u000B-\u000B".toXorChars().decodeChars(86), "ßÍÊÓè".toXorChars().decodeChars(86), "«ÎÚÏÊÐÐïÐÔ".toXorChars().decodeChars(86))

        // Decodes an entry of the obfuscated string table.
        private fun CharArray.decodeChars(xor: Int): String {
            val out = this
            val len = out.size
            var i = 0

            while (i < len) {
                // Same scheme as the other tables: a per-position constant repeating every 7
                // characters, combined with the caller's xor.
                val x = xor xor when (i % 7) {
                    0 -> 0x73
                    1 -> 0x2E
                    2 -> 0x70
                    3 -> 0x18
                    4 -> 0x51
                    5 -> 0x3C
                    else -> 0x25
                }

                out[i] = (out[i].toInt() xor x).toChar()
                ++i
            }

            return String(out).intern()
        }
        private fun String.toXorChars(): CharArray {
            val out = toCharArray()
            // Only one-character entries get the extra xor with 37.
            if (out.size < 2) {
                out[0] = (out[0].toInt() xor 37).toChar()
            }
            return out
        }
    }

    override fun toString() = messages[0] + channel + messages[5] + remoteItem + messages[4] + patches
    /**
     * With no channel, channel?.channelId is null and string concatenation prints it as "null".
     */
    fun toDebugString() = messages[3] + channel?.channelId + messages[1] + remoteItem
}
