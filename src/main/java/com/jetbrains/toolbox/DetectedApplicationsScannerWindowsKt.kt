/*
 * Builds ourVsMarketingVersionsMap, which the Windows scanner uses to turn Visual Studio registry
 * version keys into display versions. The map is built from a 14-entry table that is unpacked once
 * when the value is initialized.
 */
@file:JvmName("DetectedApplicationsScannerWindowsKt")
package com.jetbrains.toolbox

val ourVsMarketingVersionsMap: Map<String, String> = run {
  val strings = unpackVersionStrings()
  // Seven pairs, each mapping one table entry to another, with indices not in order, so any table
  // change needs both sides rechecked.
  mapOf(
    strings[12] to strings[13],
    strings[3] to strings[2],
    strings[10] to strings[5],
    strings[11] to strings[0],
    strings[8] to strings[7],
    strings[4] to strings[9],
    strings[6] to strings[1]
  )
}

// Encoded string table: each entry is a length character followed by that many encoded characters
private fun unpackVersionStrings(): Array<String> {
  val result = arrayOfNulls<String>(14)
  var count = 0
  // Each of the two parts holds seven four-character entries separated by length characters,
  // filling the 14 slots.
  var packed = "n.f\u001D\u0004n.e\u001A\u0004n.f\u001A\u0004m/y\u0018\u0004m(y\u0018\u0004n.f\u001B\u0004m)y\u0018"
  var length = packed.length
  var entryLength = 4
  var position = -1
  var key = 24
  var secondPart = false
  while (true) {
    position++
    result[count++] = decodeVersionString(key, toMaskedVersionChars(packed.substring(position, position + entryLength)))
    position += entryLength
    if (position < length) {
      entryLength = packed[position].code
      continue
    }
    if (secondPart) break
    secondPart = true
    packed = ":z2K\u00049\u007F-L\u0004:z2E\u00049x-L\u00049~-L\u00049z-L\u0004:z2L"
    length = packed.length
    entryLength = 4
    position = -1
    key = 76
  }
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}

/**
 * Only one-character entries get the extra XOR with 0x32.
 */
private fun toMaskedVersionChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x32).toChar()
  }
  return chars
}

/**
 * Uses the same scheme as the scanner's decode with its own masks; four-character entries only use
 * the masks for indices 0 to 3.
 */
private fun decodeVersionString(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 68
      1 -> 6
      2 -> 79
      3 -> 48
      4 -> 50
      5 -> 82
      else -> 50
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
