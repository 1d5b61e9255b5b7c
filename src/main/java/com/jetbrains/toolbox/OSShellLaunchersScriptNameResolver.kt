/*
 * Resolves the shell script name for a local feed item. resolveItemPath loads the item's channel
 * settings and prefers a configured shellScript that passes isAllowedFilename. If there is none,
 * it falls back to resolveDefaultItemPath, and on Windows it appends a suffix taken from the
 * decoded string table. resolveDefaultItemPath joins the platform's shellScriptName, or the
 * lowercased application type, with an id derived from the channel. Both methods index a companion
 * table of eight strings that is built once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import kotlinx.coroutines.runBlocking
import java.util.Locale

class OSShellLaunchersScriptNameResolver(
    private val channelSettings: ChannelSettingsManagerBase
) {
    fun resolveItemPath(item: LocalFeedItem): String? {
        // runBlocking blocks the calling thread until the settings load, and null settings end the
        // resolution with null.
        val settings = runBlocking { channelSettings.loadChannelSettings(item) } ?: return null
        // A missing or rejected setting falls back to the default name, which is null for items
        // that are not installed.
        val filename = readShellScriptSetting(settings) ?: (resolveDefaultItemPath(item) ?: return null)
        return filename.let { fn ->
            when {
                OS.isWindows() -> fn + decodedStrings[2]
                else -> fn
            }
        }
    }

    private fun readShellScriptSetting(
        settings: ChannelSettings
    ): String? {
        // A null setting becomes an empty string, so the filename check alone decides whether it
        // is used.
        val filename = settings.shellScript ?: ""
        return filename.takeIf { it.isAllowedFilename() }
    }

    /**
     * Default shell script name is composed from parts:
     *  • Shell script name of the platform, or the lowercased application type
     *  • Channel id (empty for one channel, a three-character prefix stripped for others)
     */
    fun resolveDefaultItemPath(item: LocalFeedItem): String? {
        if (!item.isInstalled) return null
        val scriptId = when {
            item.channelId == decodedStrings[5] -> ""
            // For a matching id, the first three characters are dropped, so a six-character id
            // leaves three.
            item.channelId.startsWith(decodedStrings[7]) -> item.channelId.substring(3)
            else -> item.channelId
        }
        return "${item.feedItem.intelliJPlatform?.shellScriptName ?: item.feedItem.applicationType.lowercase(Locale.getDefault())}$scriptId"
    }

    private companion object {
        /**
         * Built once, when the companion object is initialized.
         */
        private val decodedStrings: Array<String> = buildDecodedStrings()

        // Splits the packed data into length-prefixed chunks and decodes each one
        private fun buildDecodedStrings(): Array<String> {
            val result = arrayOfNulls<String>(8)
            var count = 0
            var data = "h\u0001h\u0004\u0007+~Z\u0001h"
            var length = data.length
            var chunkLength = 1
            var index = -1
            var key = 73
            var secondPart = false
            // Each pass decodes one chunk, whose length is the code of the character just before
            // it, and the first chunk is one character. When the first packed string runs out, the
            // loop switches once to the second string with a new key and then stops.
            while (true) {
                index++
                val chunk = data.substring(index, index + chunkLength)
                result[count++] = decode(key, toXorCharArray(chunk))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondPart) break
                data = "c\u0004A+5\u0005\u0001c\u0003A+5"
                length = data.length
                chunkLength = 1
                index = -1
                key = 66
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toXorCharArray(chunk: String): CharArray {
            val cs: CharArray = chunk.toCharArray()
            // Single-character chunks get an extra xor before the shared decode step.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x6c).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (position in cs.indices) {
                // The mask repeats every seven positions, and each character is xored with the key
                // combined with its mask.
                val mask = when (position % 7) {
                    0 -> 96
                    1 -> 1
                    2 -> 90
                    3 -> 119
                    4 -> 60
                    5 -> 54
                    else -> 108
                }
                cs[position] = (cs[position].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
