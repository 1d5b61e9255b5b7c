/*
 * Describes an update path: a locally installed base item plus the ordered remote patches to apply
 * to it. Both fields are private and read through getters, and getDownloadSize totals the patch
 * sizes. toString and toDebugString splice companion string table entries between the fields.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem

data class InstallPatchSequence(
    private val baseItem: LocalFeedItem,
    private val patches: List<RemotePatchItem>
) {
    companion object {
        private val messages = arrayOf("ÒÖéÔëëÎÓÝíÄðÜâÜè".toXorChars().decodeChars(50), "ÙÞçóçÇé".toXorChars().decodeChars(17), "éêÜÄÁÜé".toXorChars().decodeChars(50), "ÝÜââ".toXorChars().decodeChars(50), "ëÁÕÿ".toXorChars().decodeChars(50), "ÉÑÎ9\u007F\tG".toXorChars().decodeChars(50), "ÃîÖÜøÕòðÐßǪÈÍÄÃÒÜÇð".toXorChars().decodeChars(50), "ÒÖéÔëëÎÓÝíÄðÜâÜè".toXorChars().decodeChars(50), "çÿÏíñä".toXorChars().decodeChars(50))

        // Decodes an entry of the obfuscated string table.
        private fun CharArray.decodeChars(xor: Int): String {
            val out = this
            val len = out.size
            var i = 0

            while (i < len) {
                // Per-position constants repeat every 7 characters, and each is combined with the
                // caller's xor before being applied.
                val x = xor xor when (i % 7) {
                    0 -> 0x1C
                    1 -> 0x5B
                    2 -> 0x24
                    3 -> 0x65
                    4 -> 0x79
                    5 -> 0x7
                    else -> 0x3E
                }

                out[i] = (out[i].toInt() xor x).toChar()
                ++i
            }

            return String(out).intern()
        }
        private fun String.toXorChars(): CharArray {
            val out = toCharArray()
            // The extra xor with 62 applies only to one-character entries.
            if (out.size < 2) {
                out[0] = (out[0].toInt() xor 62).toChar()
            }
            return out
        }
    }

    fun getDownloadSize(): Long {
        // Each size goes through toLong before summing, so the total is a Long; an empty list
        // yields 0, and sizes 300 and 200 yield 500.
        return patches.sumOf { it.size.toLong() }
    }

    fun getBaseItem(): LocalFeedItem = baseItem

    /**
     * Returns the same list reference this object holds.
     */
    fun getPatches(): List<RemotePatchItem> = patches

    /**
     * messages[7] holds the same encoded text as messages[0].
     */
    override fun toString() = messages[7] + baseItem + messages[8] + patches
    /**
     * The debug form adds a trailing table entry after the patch list.
     */
    fun toDebugString() = messages[3] + baseItem + messages[0] + patches + messages[4]
}
