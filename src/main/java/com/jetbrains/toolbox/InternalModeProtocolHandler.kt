package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger
import java.net.URI

class InternalModeProtocolHandler(private val settingsManager: SettingsManager, private val notifications: Notifications) : ProtocolHandler {
    override fun canHandle(uri: URI): Boolean {
        var canHandle = uri.host == STRINGS[1]
        canHandle = canHandle && uri.path.startsWith(STRINGS[4])
        return canHandle
    }

    override suspend fun handle(uri: URI) {
        if (uri.path == STRINGS[7]) {
            settingsManager.settings.update { it.copy(internal = it.internal.copy(internalMode = false)) }
            Logger.info(STRINGS[13])
            notifications.showInfoMessage(i18n.tr(STRINGS[5]))
        } else if (uri.path == STRINGS[0]) {
            settingsManager.settings.update { it.copy(internal = it.internal.copy(internalMode = true)) }
            Logger.info(STRINGS[8])
            notifications.showInfoMessage(i18n.tr(STRINGS[10]))
        }
    }

    private companion object {
        // Encoded string table, decoded once when the class is loaded
        private val STRINGS: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(14)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 16
            var offset = -1
            var key = 83
            var secondBlock = false
            while (true) {
                offset++
                result[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    // each chunk is prefixed with its length
                    chunkLength = data[offset].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                data = ""
                length = "".length
                chunkLength = 3
                offset = -1
                key = 21
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 33
                    1 -> 127
                    2 -> 42
                    3 -> 9
                    4 -> 91
                    5 -> 31
                    else -> 108
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
