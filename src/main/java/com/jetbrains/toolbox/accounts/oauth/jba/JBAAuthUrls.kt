/*
 * Holds the OAuth authorize and token endpoints plus the redirect URIs, which default to values
 * from JBAConstants. The secondary constructor builds both endpoints by appending two entries of a
 * private string table to one base URL. That table is decoded once, on first use of the companion,
 * by the same length-prefixed XOR unpacking used elsewhere in the package.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

data class JBAAuthUrls(
  val authUrl: String,
  val tokenUrl: String,
  val manualRedirectUri: String = JBAConstants.JBA_OAUTH_MANUAL_REDIRECT_URI,
  val redirectUri: String = JBAConstants.JBA_OAUTH_REDIRECT_URI
) {
  constructor(
    baseUrl: String,
    manualRedirectUri: String = JBAConstants.JBA_OAUTH_MANUAL_REDIRECT_URI,
    redirectUri: String = JBAConstants.JBA_OAUTH_REDIRECT_URI
  ) : this(
    baseUrl + strings[11],
    baseUrl + strings[4],
    manualRedirectUri,
    redirectUri
  )

  private companion object {
    private val strings: Array<String> = decodeStrings()

    // Unpacks the string table: two packed segments of length-prefixed entries
    // (the first entry's length is given separately), each decoded with its own key.
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(25)
      var count = 0
      for ((packed, firstLength, key) in listOf(
        Triple(".\u0001.\u0001.\u0001.\u0006uwM3@N\u0001.\u0001.\u0001.\u0001.\u0001.\u0001.\u000AubW,MO\u00033yG\u0001.", '\u0001', 40),
        Triple("\u0005\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0005", '\u0001', 3)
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
      // Only one-character entries get this extra XOR, applied before the positional decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x59).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        // The mask repeats every seven characters and is combined with the segment key, so equal
        // characters at different positions or in different segments decode differently.
        val mix = when (position % 7) {
          0 -> 114
          1 -> 43
          2 -> 10
          3 -> 112
          4 -> 13
          5 -> 8
          else -> 89
        }
        chars[position] = (chars[position].code xor (key xor mix)).toChar()
      }
      return String(chars).intern()
    }
  }
}
