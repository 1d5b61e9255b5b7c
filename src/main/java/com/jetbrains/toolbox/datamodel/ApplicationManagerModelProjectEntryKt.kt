/*
 * Builds an ApplicationManagerModelProjectEntry from a Project by copying its fields into a
 * ProjectJson, prefixing its full path with a table string to form the local path, and choosing an
 * entity id from its open items. The string table is decoded once, at load, from a length-prefixed
 * blob.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Project

/** Decoded string table, filled from one length-prefixed blob. */
private val strings: Array<String> = run {
  // The size of 2 must match the number of pieces in the blob, or the index runs past the array.
  val table = arrayOfNulls<String>(2)
  var index = 0
  var length = 1
  var position = -1
  while (true) {
    position++
    table[index++] = decode(127, toMaskedChars("{\u0007-P\u000EP]gM".substring(position, position + length)))
    position += length
    if (position >= "{\u0007-P\u000EP]gM".length) {
      break
    }
    // The character after each piece holds the next piece's length, and the increment at the top
    // of the loop then skips it.
    length = "{\u0007-P\u000EP]gM"[position].code
  }
  @Suppress("UNCHECKED_CAST")
  table as Array<String>
}

private fun toMaskedChars(piece: String): CharArray {
  val chars = piece.toCharArray()
  // Single-character pieces get an extra XOR mask before the keyed decode.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x1d).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val salt = when (index % 7) {
      0 -> 52
      1 -> 70
      2 -> 29
      3 -> 74
      4 -> 24
      5 -> 55
      else -> 29
    }
    // Each character is XORed with the key combined with a salt that repeats every 7 positions.
    chars[index] = (chars[index].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}

/**
 * Converts a [Project] to a [ApplicationManagerModelProjectEntry]
 */
fun Project.fromProject(): ApplicationManagerModelProjectEntry {
  // The last open item matching both the default key's application and channel wins; failing that,
  // the id falls back to the first open item's key, then to an empty string.
  val preferredApplication = openItems().lastOrNull {
    it.applicationType == defaultOpenItemKey.applicationId && it.channelId == defaultOpenItemKey.channelId
  }

  return ApplicationManagerModelProjectEntry(
    localPath = strings[1] + fullPath,
    projectJson = ApplicationManagerModelProjectEntry.ProjectJson(
      name = name,
      fullPath = fullPath,
      isFavorite = favorite,
      displayPath = displayPath,
      lastModified = lastModified.toEpochMilli(),
      vcsInfo = vcsInfo,
      lightIconUrl = lightIconUrl,
      darkIconUrl = darkIconUrl,
      type = type
    ),
    openItems = openItems(),
    projectEntityId = (preferredApplication?.key ?: openItems().firstOrNull()?.key ?: "")

  )
}
