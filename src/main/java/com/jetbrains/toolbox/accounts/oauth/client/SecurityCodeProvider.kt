/*
 * Supplies the per-request secrets of an OAuth authorization-code flow: a random state value and a
 * PKCE code verifier with its derived challenge. Both live in mutable public fields, so the caller
 * must read codeVerifier after newCodeChallenge and before the next call replaces it. A private
 * string table is unpacked once, when the companion is first used.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import com.jetbrains.toolbox.util.sha256
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.tinylog.kotlin.Logger

class SecurityCodeProvider(
    var codeVerifier: String = "",
    var state: String = ""
) {
    /**
     * Replaces state with a fresh random UUID string; state stays empty until this has run once.
     */
    fun newState() {
        Logger.debug(strings[0])
        state = generateState()
    }

    /**
     * Makes a new verifier, hashes its bytes with the sha256 extension and returns them
     * base64url-encoded; a 32-byte digest encodes to 44 characters with one '=' pad, trimmed here
     * to 43.
     */
    fun newCodeChallenge(): String {
        codeVerifier = generateCodeVerifier()
        return Base64.getUrlEncoder().encodeToString(codeVerifier.toByteArray().sha256()).trimEnd('=')
    }

    private fun generateState(): String {
        return UUID.randomUUID().toString()
    }

    private fun generateCodeVerifier(): String {
        // 64 random bytes encode without padding to 86 URL-safe characters.
        val bytes = ByteArray(64)
        val random = SecureRandom()
        random.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table: two packed segments of length-prefixed entries
        // (the first entry's length is given separately), each decoded with its own key.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(9)
            var count = 0
            for ((packed, firstLength, key) in listOf(
                Triple("-e>]l8i\u0003n7\u0018\u007Fys\u000FwpKw>sGi>\u0018m-|\u001Ee", '\u001e', 38),
                Triple("D\u0001D\u0001D\u0001D\u0001D\u0001D\u0001D\u0001D", '\u0001', 30)
            )) {
                // Each entry is one length character followed by that many characters, except the
                // first, whose length is passed separately; with a first length of 3, the next
                // length is read at index 3 and its entry starts at 4.
                var length = firstLength.code
                var index = 0
                while (true) {
                    table[count++] = decode(key, unmask(packed.substring(index, index + length)))
                    index += length
                    if (index >= packed.length) break
                    length = packed[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mix = when (position % 7) {
                    0 -> 76
                    1 -> 38
                    2 -> 118
                    3 -> 30
                    4 -> 56
                    5 -> 127
                    else -> 59
                }
                chars[position] = (chars[position].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}
