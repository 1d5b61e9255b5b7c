/*
 * Removes each listed installed build whose install directory is not among the latest directories,
 * passing every removal to ApplicationRemoveBuildAction with the shared progress and a callback
 * bound to that item. A failing removal is logged and collected, so the remaining builds are still
 * processed. All collected failures go to errorResult together after the loop.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationCleanUpAction(private val items: List<LocalFeedItem>,
                               private val latestDirs: List<File>,
                               private val onRemoveCallback: suspend (LocalFeedItem) -> Unit,
                               private val progress: ActionProgress) {

  suspend fun start() {
    val exceptions = mutableListOf<Throwable>()
    for (localFeedItem in items) {
      // Builds that are still the latest ones are kept
      if (latestDirs.contains(File(localFeedItem.installDir))) {
        val fullNameWithVersion = localFeedItem.feedItem.presentableFullNameAndVersion
        Logger.info(STRINGS[8] + fullNameWithVersion + STRINGS[6])
        continue
      }
      Logger.info(STRINGS[4] + localFeedItem)
      try {
        ApplicationRemoveBuildAction(localFeedItem,
          { onRemoveCallback(localFeedItem) },
          progress
        ).start()
      }
      catch (t: Throwable) {
        Logger.warn(STRINGS[5] + localFeedItem.installDir + t.message)
        // Catching Throwable keeps the loop going past any failure.
        exceptions.add(t)
      }
    }

    // With an empty items list or no failures, errorResult is never called.
    if (exceptions.isNotEmpty()) {
      errorResult(exceptions)
    }
  }

  private companion object {
    // Message table, unpacked from two packed literals with their own keys
    private val STRINGS: Array<String> = Array(9) { "" }.also { table ->
      val next = unpack("\u0005\u0001\u0005\u0001\u0005\u0001\u0005\u001A\u000FFcR\u000D\u001F#+\u000AsCC\u0002%)\u000Ai_\u0007V/9CjWC", '\u0001', 41, table, 0)
      // The first call returns the next free table index, so this call fills the remaining
      // entries.
      unpack("V\u00121\u0004U[4g\u00162\u0005LJ4a\u001B:JUCp5\u0011*\u0003VK4|\u001D\u007F&/S6\u001E\u001AFg5\u001C1\u000F\u001A@r5\u00077\u000F\u001ACua\u0016,\u001E\u001AMa|\u001F;\u0019\u0016\u000F\u007Fp\u0003+\u0001\\\u0008^\u0016:\u001ASAs5", '\u001F', 112, table, next)
    }

    // Each entry is followed by a char holding the length of the next one
    private fun unpack(packed: String, firstLength: Char, key: Int, table: Array<String>, start: Int): Int {
      var count = start
      var length = firstLength.code
      var offset = 0
      while (true) {
        table[count++] = decode(key, seed(packed.substring(offset, offset + length)))
        offset += length
        // Entry lengths must match the packed string exactly, or substring throws.
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    private fun seed(packed: String): CharArray {
      val chars = packed.toCharArray()
      if (chars.size < 2) {
        // A one-char entry gets an extra xor with 0x64.
        chars[0] = (chars[0].code xor 0x64).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 101
          1 -> 3
          2 -> 47
          3 -> 26
          4 -> 74
          5 -> 95
          else -> 100
        }
        // The mask follows the index modulo 7, so index 8 uses mask 3.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
