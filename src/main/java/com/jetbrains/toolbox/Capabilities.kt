/*
 * Collects facts about the running build and host into a map: build version, OS type, kernel name,
 * kernel version and its first three components, CPU architecture and glibc version. The map's
 * keys come from a string table decoded once when the companion object initialises.
 * Caller-supplied overrides are merged last, so they replace built-in entries that share a key.
 * Compatibility checks hand the map and a JSON requirements object to Query and return its list of
 * strings, and dump writes the entries to the log.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

class Capabilities(
  overrideCapabilities: Map<String, Any> = emptyMap()
) {

  /**
   * Missing kernel version components become empty strings, so no value here is null; the
   * right-hand map of `+` wins on duplicate keys.
   */
  private val capabilities: Map<String, Any> = mapOf(
    strings[11] to Version(Build.version),
    strings[5] to OS.type,
    strings[7] to OS.kernelName,
    strings[1] to (OS.kernelVersion.components.getOrNull(0) ?: ""),
    strings[0] to (OS.kernelVersion.components.getOrNull(1) ?: ""),
    strings[6] to (OS.kernelVersion.components.getOrNull(2) ?: ""),
    strings[3] to OS.kernelVersion,
    strings[8] to OS.cpuArch,
    strings[12] to OS.glibcVersion
  ) + overrideCapabilities

  fun checkCompatibilityIssues(requirements: JsonObject): List<String> {
    // A new Query is built on every call over the same merged map, so no state is carried between
    // checks.
    return Query(capabilities).evaluate(requirements)
  }

  fun checkCompatibilityIssues(feedItem: RemoteFeedItem): List<String> {
    // A package with null requirements is checked against an empty object rather than skipped.
    val requirements = feedItem.`package`.requirements ?: JsonObject(emptyMap())
    return checkCompatibilityIssues(requirements)
  }

  fun dump() {
    // The guard is read once, before the loop, not per entry.
    val guard = ApplicationManagerImpl.flowGuard()
    for ((key, value) in capabilities) {
      // Each entry is logged as key, then a separator from the table, then the value's string
      // form.
      Logger.info(key + strings[4] + value)
      // A non-null guard ends the listing after the first entry
      if (guard != null) {
        break
      }
    }
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Rebuilds the string table from its two encoded blocks
    private fun decodeStrings(): Array<String> {
      // Thirteen slots must match the total chunk count of both blocks, since the unchecked cast
      // at the end assumes every slot is filled.
      val decoded = arrayOfNulls<String>(13)
      var count = 0
      var data = "\u0019CK|\u001F\u0004}\u001BHV`\u000B\u0019CK|\u001F\u0004}\u0013LV`\u0001T\u000D\u0019CK|\u001F\u0004f\u0017TJ{\u0015\u0006\u0003R\u001B\u0019\u0002\u001DU\u000B\u0019CK|\u001F\u0004`\u0013RZz"
      var length = data.length
      var chunkLength = 11
      var pos = -1
      // Within a block, the character after each chunk gives the next chunk's length, and pos++
      // steps past it; the first chunk's length is preset (11 here, 6 for the second block).
      outer@ while (true) {
        var key = 59
        pos++
        var chunk = data.substring(pos, pos + chunkLength)
        var secondBlock = false
        while (true) {
          decoded[count++] = chunk.prepareChars().decrypt(key)
          pos += chunkLength
          if (secondBlock) {
            if (pos >= length) {
              @Suppress("UNCHECKED_CAST")
              return decoded as Array<String>
            }
            chunkLength = data[pos].code
          } else {
            if (pos < length) {
              chunkLength = data[pos].code
              continue@outer
            }
            // Once the first block is used up, decoding moves to this block with key 31 and does
            // not return to the outer loop.
            data = "=goX; \u00047p~^\u0001p\u0001p\u000E\"mrZ<#l\u0000goE7#z\u00051ntT="
            length = data.length
            chunkLength = 6
            pos = -1
          }
          key = 31
          pos++
          chunk = data.substring(pos, pos + chunkLength)
          secondBlock = true
        }
      }
    }

    private fun String.prepareChars(): CharArray {
      val charArray = toCharArray()
      if (charArray.size >= 2) return charArray
      // Only one-character chunks get this extra XOR before decrypt; longer chunks pass through
      // unchanged.
      val first = charArray[0].code xor 11
      charArray[0] = first.toChar()
      return charArray
    }

    private fun CharArray.decrypt(base: Int): String {
      var i = 0
      while (i < size) {
        val index = i
        val code = this[index]
        // The mask repeats every seven characters; at i = 0 with base 59 it is 59 xor 73 = 114.
        val key = base xor (when (i % 7) {
          0 -> 73
          1 -> 29
          2 -> 2
          3 -> 41
          4 -> 65
          5 -> 83
          else -> 11
        })
        this[index] = (code.code xor key).toChar()
        i++
      }
      // Interning makes equal decoded strings share one instance.
      return this.concatToString().intern()
    }
  }
}
