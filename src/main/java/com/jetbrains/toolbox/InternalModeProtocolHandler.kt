/*
 * Handles URIs whose host and path prefix match entries of an encoded string table, switching the
 * internal-mode flag in the shared settings on or off and reporting each change through the log
 * and a user notification. The table is built once in the companion object: decodeStrings walks
 * two encoded strings chunk by chunk and passes each chunk through toChars and then decode, so
 * canHandle and handle only index into the finished array.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger
import java.net.URI

class InternalModeProtocolHandler(private val settingsManager: SettingsManager, private val notifications: Notifications) : ProtocolHandler {
    override fun canHandle(uri: URI): Boolean {
        return uri.host == STRINGS[1] && uri.path.startsWith(STRINGS[4])
    }

    override suspend fun handle(uri: URI) {
        if (uri.path == STRINGS[7]) {
            // update retries this lambda until its compare-and-set succeeds, so the copy must stay
            // free of side effects.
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
            var data = "]E\u0017.m>Q\u0013@T7g(Z]C\u0017\u0005\u0006C\u00166{\u00013\u00013\u000E]E\u0017.m>Q\u0013@T7g(Z\u0014;B\u000D?z\"^\u001E\u000C\u00145l)\u001F\u001B_Y5n*\u00013"
            var length = data.length
            var chunkLength = 17
            var offset = -1
            var key = 83
            var secondBlock = false
            // Once the first string's chunks run out, the loop swaps in the second string with its
            // own first-chunk length and key, then stops when that one is used up as well.
            while (true) {
                // offset starts at -1 so this increment reaches the first chunk's start; on later
                // rounds it skips the length character.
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
                data = "\u001B\u0003Qh+x\u0017U\u0006\u0012q!n\u001C\u001B\u0005Yz!}\u0004Ky<d\u0018XJRs*oY@\u001FMr+nY[\u0004\u001F~7*\u0018\u0014\u0006Vr%\u0001u\u0013}\u0004Ky<d\u0018XJRs*oY]\u0019\u001Fs \u0001u\u0001u\"}\u0004Ky<d\u0018XJRs*oY@\u001FMr+nY[\u000CY<,sYUJSu a"
                length = data.length
                chunkLength = 18
                offset = -1
                key = 21
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character chunk gets this extra XOR ahead of decode.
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
                // The mask cycles through seven values by position and is combined with the key;
                // for key 83 at i = 0 the character is XORed with 83 xor 33 = 114.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance of the decoded text.
            return String(chars).intern()
        }
    }
}
