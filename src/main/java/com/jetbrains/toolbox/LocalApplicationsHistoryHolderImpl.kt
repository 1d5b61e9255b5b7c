/*
 * Keeps one installation history per channel directory in a concurrent map. A history is loaded
 * from a file in that directory on its first request, and the cached entry is dropped once that
 * file is deleted. Channels flagged as detected bypass the cache and get a new, empty history.
 * File names and log text come from a string table that the companion object builds once, by
 * XOR-decoding character data.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InstallationHistory
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

/**
 * Holds the installation history of each local channel.
 */
class LocalApplicationsHistoryHolderImpl : LocalApplicationsHistoryHolder {
    /**
     * Keyed by channel directory; computeIfAbsent on ConcurrentHashMap runs the loader at most
     * once per absent key, even under concurrent calls.
     */
    private val myHistories = ConcurrentHashMap<File, LocalApplicationsHistory>()

    override fun getHistory(channel: LocalChannel): LocalApplicationsHistory {
        // Detected channels get a new empty history on every call, and nothing is stored in the
        // map for them.
        if (channel.isDetected)
            return LocalApplicationsHistory(channel.channelDirectory, InstallationHistory())

        val channelDir = channel.channelDirectory
        val history = myHistories.computeIfAbsent(channelDir) {
            val historyFile = File(channelDir, strings[6])
            LocalApplicationsHistory.fromFile(historyFile)
        }
        return history
    }

    override fun deleteEntry(channel: LocalChannel) {
        val channelDirectory = channel.channelDirectory
        val historyFile = File(channelDirectory, strings[3])
        // When deletion fails, the cached history stays in the map; only a successful delete
        // evicts it, so the next getHistory call for that directory loads it anew.
        if (!historyFile.delete()) {
            Logger.debug(strings[4] + channelDirectory)
            return
        }
        myHistories.remove(channelDirectory)
    }

    companion object {

        private val strings: Array<String> = decodeStrings()

        // Decodes the encrypted string table, stored as two encoded blocks
        private fun decodeStrings(): Array<String> {
            // Sized for eight entries; each decoded chunk fills the next slot in order.
            val result = arrayOfNulls<String>(8)
            var count = 0
            var data = "v\u0001v\u0001v\u000DbQj\u0015UL85\u0017i\u0015NM"
            var length = data.length
            // The first entry of the first block is one character long; every later entry is
            // preceded by a character whose code gives its length.
            var chunkLength = 1
            var pos = -1
            outer@ while (true) {
                var key = 93
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var secondBlock = false
                while (true) {
                    val decoded = decode(key, decodeChars(chunk))
                    if (secondBlock) {
                        result[count++] = decoded
                        pos += chunkLength
                        if (pos >= length) break@outer
                        chunkLength = data[pos].code
                    } else {
                        result[count++] = decoded
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        // Once the first block, decoded with key 93, runs out, decoding switches
                        // to this second block with key 72, whose first entry is 37 characters
                        // long.
                        data = "\u001ACc\u001FP\u001616X6\u0017QZ:-I6\u0007\\S\u007F1Ee\u0007[D&yJ\u007F\u001FQ\u001667\u000C\u0001c\u000DwD\u007F\u0000@Y- \u0002|\u0000[X\u0001c"
                        length = data.length
                        chunkLength = 37
                        pos = -1
                    }
                    key = 72
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    secondBlock = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A single-character chunk gets an extra XOR with 0x17 before the positional decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, so at index 8 (8 % 7 = 1) a character
                // is XORed with key xor 100.
                val mask = when (i % 7) {
                    0 -> 17
                    1 -> 100
                    2 -> 94
                    3 -> 59
                    4 -> 124
                    5 -> 126
                    else -> 23
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
