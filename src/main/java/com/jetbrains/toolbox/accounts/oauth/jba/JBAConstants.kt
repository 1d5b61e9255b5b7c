package com.jetbrains.toolbox.accounts.oauth.jba

object JBAConstants {
    private val strings: Array<String> = decodeStrings()

    val JBA_BASE_URL: String get() = strings[7]
    val JBA_CONFIG_URL: String get() = strings[11]
    val JBA_OAUTH_FALLBACK_URL: String get() = strings[2]

    val JBA_OAUTH_CLIENT_ID: String get() = strings[10]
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
            Triple("", '1', 70),
            Triple("", '\u000e', 102)
        )) {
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
            chars[position] = (chars[position].code xor (key xor mix)).toChar()
        }
        return String(chars).intern()
    }
}
