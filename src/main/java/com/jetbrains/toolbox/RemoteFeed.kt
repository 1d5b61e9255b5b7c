/*
 * Holds a remote feed's item, patch and service lists as an immutable data class. Its text form
 * places those lists between separators taken from a string table. The companion decodes that
 * table once when it initialises, before toString can run.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

data class RemoteFeed(
  val items: List<RemoteFeedItem>,
  val patches: List<RemotePatchItem>,
  val services: List<ServiceInfo>,
) {
  /**
   * Separators come from slots 4, 3 and 2, in that order. Only the closing parenthesis is a
   * literal.
   */
  override fun toString(): String = StringBuilder(strings[4]).append(items).append(strings[3]).append(patches).append(strings[2]).append(services).append(")").toString()

  companion object {
    // Decodes the packed string table: two blobs of length-prefixed chunks with their own keys.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      // The array size must equal the total number of chunks in both blobs, because each chunk
      // fills one slot.
      val decoded = arrayOfNulls<String>(9)
      var count = 0
      var blob = "1\u00011\u000B\u001C\\-D8F\u0006S\u0019-\u001C\u000A\u001C\\.@>S\u0007U\u000Fc"
      var length = blob.length
      var chunkLength = 1
      var position = -1
      var key = 67
      var lastBlob = false
      while (true) {
        position++
        decoded[count++] = decode(key, unmask(blob.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          // The first chunk's length comes from chunkLength. After that, the code of the char
          // following each chunk gives the next chunk's length.
          chunkLength = blob[position].code
          continue
        }
        if (lastBlob) {
          break
        }
        blob = "\u000BpZ'W<@<pS`J-c4f\u000A\u0001X\u0001X\u0001X\u0001X"
        length = blob.length
        chunkLength = 17
        position = -1
        key = 42
        lastBlob = true
      }
      decoded as Array<String>
    }

    private fun unmask(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        // Only one-char chunks get this extra XOR before decode.
        chars[0] = (chars[0].code xor 0x2C).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 115
          1 -> 63
          2 -> 29
          3 -> 98
          4 -> 9
          5 -> 115
          else -> 44
        }
        // Each char is XORed with key xor salt. With key 67 at index 8, index % 7 is 1, so the
        // mask is 67 xor 63 = 124.
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
