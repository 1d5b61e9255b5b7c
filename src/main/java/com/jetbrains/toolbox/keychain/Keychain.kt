/*
 * Builds a four-entry string table once at load time by XOR-decoding two length-prefixed blocks.
 * It also adds a keychain extension that clears a secret by writing an empty value, with the
 * service defaulting to the table's last entry.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Keychain

fun Keychain.resetInKeychain(key: String, service: String = strings[3]) = writeToKeychain(key, "", service)

private val strings: Array<String> = decodeStrings()

// The string table is stored XOR-encoded in two blocks of length-prefixed chunks
private fun decodeStrings(): Array<String> {
  val result = arrayOfNulls<String>(4)
  var index = 0
  // Each block gives its first chunk length, and every later length is the char code that comes
  // just before the chunk. The first block therefore splits into a 1-char chunk, a length char of
  // 1 and another 1-char chunk, so each block yields two strings for the four slots.
  for ((data, firstLength, key) in listOf(Triple("3\u00013", 1, 72), Triple("D\u0007O\u0004EVn\u00185", 1, 63))) {
    var position = 0
    var chunkLength = firstLength
    while (true) {
      result[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
      position += chunkLength
      if (position >= data.length) break
      chunkLength = data[position].code
      position++
    }
  }
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}

private fun toChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    // A one-char chunk gets this extra XOR before the per-position decode.
    chars[0] = (chars[0].code xor 0x72).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val salt = when (index % 7) {
      0 -> 36
      1 -> 84
      2 -> 21
      3 -> 5
      4 -> 51
      5 -> 72
      else -> 114
    }
    // The mask for each char is key XOR a salt that repeats every seven positions.
    chars[index] = (chars[index].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
