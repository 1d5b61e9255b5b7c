/*
 * Collects the account-service endpoints, OAuth client id, redirect URI and scopes, all taken from
 * a string table decoded once when the object initializes. Server endpoints pass through
 * onAccountServer, which swaps their base for an address given by a system property or environment
 * variable. Every value is a getter, so it is recomputed on each read and an override set later
 * still takes effect.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

object JBAConstants {
    private val strings: Array<String> = decodeStrings()

    /** Points the account server at another address (e.g. the stand-in on this machine): the system property, else the variable. */
    const val ACCOUNT_URL_PROPERTY = "toolbox.account.url"
    const val ACCOUNT_URL_VARIABLE = "TOOLBOX_ACCOUNT_URL"

    private fun onAccountServer(url: String): String {
        val base = (System.getProperty(ACCOUNT_URL_PROPERTY) ?: System.getenv(ACCOUNT_URL_VARIABLE))?.takeIf { it.isNotBlank() }
        return if (base == null) url else base.trimEnd('/') + url.removePrefix(strings[7])
    }

    val _jbaBaseUrl: String get() = onAccountServer(strings[7])
    val _oauthConfigUrl: String get() = onAccountServer(strings[11])
    val _snapshotOAuthConfigUrl: String get() = _oauthConfigUrl
    val _oauthAuthorizeUrl: String get() = onAccountServer(strings[2])

    val _oauthClientId: String get() = strings[10]
    val JBA_OAUTH_REDIRECT_URI: String
        get() = sequenceOf(strings[6], strings[13], strings[8], strings[5]).joinToString("")
    val JBA_OAUTH_MANUAL_REDIRECT_URI: String get() = strings[0]
    val JBA_ASSETS_URL_PATH: String get() = strings[4]
    val JBA_OAUTH_SCOPES: List<String>
        get() = sequenceOf(strings[12], strings[9], strings[1], strings[3]).toList()

    // Unpacks the string table: two packed segments of length-prefixed entries
    // (the first entry's length is given separately), each decoded with its own key.
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(14)
        var count = 0
        for ((packed, firstLength, key) in listOf(
            Triple("mSx\u001A:(x~\u001BaGi\"mmU~\u001Aac<\"NyB\u0005}LwI?\u001DpUbP w#7@uC<8bl\u000F\u007FN%,`qE9O28xp\u000EwGpL:#iG@uC6>\u007F\u0001\u007F\u000A7KtA|\"mmU~\u0009rDbB!,evR", '\u0019', 70),
            Triple("PuBp\u0000W\u0003\u0017`Uc\u001C\u0018BL/_n\u0005\u000C@Qe\u0008YbUo\u0006\u0003XK\u0007HsYf\u001A\u0001I\u000B\\dEk\u0007\u0002\\\u0015`Fp(PuBp\u0000W\u0003\u0017`Uc\u001C\u0018BL/_n\u0005\u000C@Qe\u0019o\u0012\u0018XP.Uo\u001D\u000BE_/Nm\u001F\u0006WqSn\u001A\u0009\u0003\u0002.\u0019", '\u0017', 102)
        )) {
            var length = firstLength.code
            var index = 0
            while (true) {
                // The segments must yield exactly fourteen entries: more would overflow the array,
                // fewer would leave nulls behind the unchecked cast.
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
            chars[0] = (chars[0].code xor 0x4a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mix = when (position % 7) {
                0 -> 94
                1 -> 103
                2 -> 80
                3 -> 102
                4 -> 21
                5 -> 11
                else -> 74
            }
            // Each character is XORed with the segment key and a mask chosen by its position
            // modulo 7.
            chars[position] = (chars[position].code xor (key xor mix)).toChar()
        }
        return String(chars).intern()
    }
}
