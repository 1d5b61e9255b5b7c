/*
 * Finds installed .NET tools by listing the entries of a folder under the Windows LocalAppData
 * known folder. It reads a JSON manifest from each entry and builds an InstalledDotNetTool from
 * its version and detail fields. Entries without a manifest, or whose manifest fails to parse or
 * convert, are logged and skipped. Path segments, JSON keys and log texts come from a string table
 * decoded when the file's class is initialized.
 */
@file:JvmName("ReSharperInstallerKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.parseJsonObject
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * This is built once at class initialization, so every function below reads the same decoded
 * table.
 */
private val STRINGS: Array<String> = unpackStrings()

/** Discovers installed .NET tools. */
internal fun detectInstalledDotNetTools(): List<InstalledDotNetTool> {
  val localAppData = File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData))
  val rootToolsDir = localAppData / STRINGS[6] / STRINGS[14]
  Logger.info(STRINGS[2] + rootToolsDir)
  // listFiles returns null if the folder is missing or unreadable; the elvis branch then logs and
  // returns an empty list. A plain file has no manifest beneath it and is skipped.
  return rootToolsDir.listFiles()?.mapNotNull {
    val manifestFile = it / STRINGS[7]
    if (!manifestFile.exists()) {
      Logger.info(STRINGS[8] + manifestFile)
      return@mapNotNull null
    }

    // Catching Throwable drops only this entry on any read, parse or conversion error, not the
    // whole scan.
    try {
      val manifest = parseJsonObject(manifestFile.readBytes(), manifestFile.path)
      val major = manifest[STRINGS[4]].toInt()
      val minor = manifest[STRINGS[10]].toInt()
      // The nested details object supplies tfm, shellPath and build.
      val details = manifest[STRINGS[12]].toObject()
      val tfm = details[STRINGS[9]].asString()
      val shellPath = details[STRINGS[1]].asString()
      val build = details[STRINGS[0]].toInt()

      val tool = InstalledDotNetTool(it, major, minor, tfm, shellPath, build)
      Logger.info(STRINGS[5] + tool)

      tool
    } catch (t: Throwable) {
      Logger.warn(t, STRINGS[13] + it)
      null
    }
  } ?: emptyList<InstalledDotNetTool>().also { Logger.info(STRINGS[3] + rootToolsDir) }
}

/** Rebuilds the string table from its encoded, length-prefixed segments. */
private fun unpackStrings(): Array<String> {
  val table = ArrayList<String>(16)
  // The two blobs use different first lengths and keys; the first blob fills the lower indices.
  unpackSegments("5z)]\u0004*r)]\u001A\u000Et0ST_ab}0J\u001D\u001FH\u0007O\u007FLR^j1;6V\u001D\u0011\u000Ct\u007F\u0016stRbo0WQB&+u\u007F\u00074h\u0012YW^t\u0013\u0004t*VY\u0011gb5\u0011}i\u0011r-t3\u0002\u001D\u000B\u0006t+vXER-t3K\u000D/z1Q[Tu655KR_", 4, 120, table)
  unpackSegments("3K@jc`P\u001BA\u0013s8.\u0009\u000EL\u000Fuv@X\u0010A\u0007\u000BW-nlaK\u0001.\u0007\u0019A\u0014fkbJ\u000F>K\u0015kf.W\u0012P@ugo]]\u000D4J\u0013scbU\u001CP\u0009hl}\u0001.", 13, 71, table)
  return table.toTypedArray()
}

private fun unpackSegments(blob: String, firstLength: Int, key: Int, table: MutableList<String>) {
  var offset = 0
  var length = firstLength
  while (true) {
    table.add(decode(key, mask(blob.substring(offset, offset + length))))
    offset += length
    if (offset >= blob.length) return
    // Each following segment is prefixed by its length
    length = blob[offset].code
    offset++
  }
}

private fun mask(segment: String): CharArray {
  val chars = segment.toCharArray()
  // A one-character segment gets an extra xor before decoding; longer segments pass through
  // unchanged.
  if (chars.size < 2) chars[0] = (chars[0].code xor 0x7e).toChar()
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    // The salt cycles with index modulo 7; for example, index 9 takes the same salt as index 2.
    val salt = when (index % 7) {
      0 -> 58
      1 -> 99
      2 -> 39
      3 -> 64
      4 -> 69
      5 -> 73
      else -> 126
    }
    chars[index] = (chars[index].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
