/*
 * Defines how the app reports messages, update counts and progress, and picks a platform
 * implementation when created. The companion decodes its two-entry string table once by XOR, and
 * defaultTitle reads the second entry on each access.
 */
package com.jetbrains.toolbox

interface Notifications {

    suspend fun showInfoMessage(message: String)

    suspend fun showErrorMessage(message: String)

    /**
     * Sets the number of available updates.
     */
    fun setUpdatesCount(count: Long)

    /**
     * Sets the current progress.
     */
    fun setProgress(progress: ProgressData)

    companion object {
        val defaultTitle: String
            get() = strings[1]

        // Checks run in order and the first matching OS wins; an OS that matches none gets
        // log-only notifications.
        fun create(uiGlobalState: UIGlobalState): Notifications = when {
            OS.isLinux() -> NotificationsLinux()
            OS.isWindows() -> NotificationsWindows(uiGlobalState)
            OS.isMac() -> NotificationsMac()
            else -> LoggingNotifications()
        }

        private val strings: Array<String> = decodeStrings()

        // Decodes the encrypted string table
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val data = "\u0011\u0007Sop*\u0019SE"
            val length = data.length
            // The first entry is one character long; each later entry is preceded by a character
            // whose code gives its length, and the loop stops once the position passes the end of
            // the data.
            var chunkLength = 1
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(6, decodeChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= length) break
                chunkLength = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk is XORed with 0x3b first, then decoded with key 6 and its mask
            // like any other chunk.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character is XORed with 6 xor a mask chosen by index mod 7, so index 7
                // reuses the mask of index 0.
                val mask = when (i % 7) {
                    0 -> 1
                    1 -> 6
                    2 -> 25
                    3 -> 64
                    4 -> 125
                    5 -> 58
                    else -> 59
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
