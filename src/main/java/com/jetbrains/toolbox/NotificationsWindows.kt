/*
 * Shows info and error messages as in-app notifications through the injected UIGlobalState,
 * trimming each with cutMessage first, while badge counts and progress are ignored. The companion
 * decodes a three-entry string table from one blob at class load, and cutMessage uses its first
 * entry as the suffix for trimmed text.
 */
package com.jetbrains.toolbox

class NotificationsWindows(private val uiGlobalState: UIGlobalState) : Notifications {

  override suspend fun showInfoMessage(message: String) {
    uiGlobalState.showNotification(cutMessage(message))
  }

  override suspend fun showErrorMessage(message: String) {
    uiGlobalState.showNotification(cutMessage(message))
  }

  override fun setUpdatesCount(count: Long) {
    //not supported
  }

  override fun setProgress(progress: ProgressData) {
    //not supported
  }

  companion object {
    private val windowsStrings: Array<String>

    init {
      val windowsStringsLocal = Array(3) { "" }
      var count = 0
      // The blob holds a 3-character part followed by two one-character parts, each after its
      // length character, which exactly fills the array.
      val blob = "\u00044b\u0001d\u0001d"
      val length = blob.length
      var partLength = 3
      var index = -1
      while (true) {
        index++
        windowsStringsLocal[count++] = decode(119, prepare(blob.substring(index, index + partLength)))
        index += partLength
        // There is only one blob here, so reaching its end stops the loop.
        if (index >= length) {
          break
        }
        // each following part is prefixed with its length
        partLength = blob[index].code
      }
      windowsStrings = windowsStringsLocal
    }

    // shortens messages longer than 255 characters
    fun cutMessage(message: String): String {
      // The suffix comes from the 3-character part, so a 300-character message becomes 252 kept
      // characters plus 3, i.e. 255; a message of exactly 255 characters is returned unchanged.
      return if (message.length > 255) {
        message.substring(0, 252) + windowsStrings[0]
      } else {
        message
      }
    }

    private fun prepare(part: String): CharArray {
      val chars = part.toCharArray()
      if (chars.size < 2) {
        // One-character parts get an extra XOR with 0x63.
        chars[0] = (chars[0].code xor 0x63).toChar()
      }
      return chars
    }

    /**
     * The key is fixed at 119 by the caller; at position 0 the applied value is 119 xor 93 = 42.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        val mask = when (position % 7) {
          0 -> 93
          1 -> 109
          2 -> 59
          3 -> 31
          4 -> 69
          5 -> 114
          else -> 99
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
