/*
 * Shows macOS user notifications by sending Objective-C messages through the Foundation interop.
 * Every class name, selector and string argument is taken by index from a companion table decoded
 * at class load. Info and error messages produce the same notification, while badge counts and
 * progress are ignored. The table builder follows the same two-blob, length-prefixed scheme as the
 * Linux class, but with its own keys and masks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.Foundation

class NotificationsMac : Notifications {
  private fun showNotification(text: String) {
    // Creates the notification object from a table class and selector; every later call sends
    // messages to this object.
    val nsUserNotification = Foundation.invoke(Foundation.getClass(macStrings[9]), macStrings[3])
    // This extra property is set only when the running kernel version is below a version parsed
    // from the table.
    if (OS.kernelVersion < Version(macStrings[5])) {
      Foundation.invoke(nsUserNotification, macStrings[11], Foundation.nsString(macStrings[6]))
    }
    // Each % in the text is replaced by a table string before the text is wrapped as an NSString
    // and set on the notification.
    Foundation.invoke(
      nsUserNotification,
      macStrings[2],
      Foundation.nsString(text.replace("%", macStrings[8]))
    )

    // Obtains the notification center and hands it the notification, then sends one more table
    // selector to the notification object.
    val notificationCenter = Foundation.invoke(Foundation.getClass(macStrings[4]), macStrings[1])
    Foundation.invoke(notificationCenter, macStrings[7], nsUserNotification)
    Foundation.invoke(nsUserNotification, macStrings[10])
  }

  override suspend fun showInfoMessage(message: String) {
    showNotification(message)
  }

  override suspend fun showErrorMessage(message: String) {
    showNotification(message)
  }

  override fun setUpdatesCount(count: Long) {
    //nop
  }

  override fun setProgress(progress: ProgressData) {
    //not supported
  }

  companion object {
    /**
     * Filled once in init, with room for 12 entries.
     */
    private val macStrings: Array<String>

    init {
      val macStringsLocal = Array(12) { "" }
      var count = 0
      var blob = "n\u001D|i\u001E\u001CW\u001EmM\u007F\u001D\u000Fl\u001Dmqj\u0011\u001EC\u0006pwb;\u0018L\u0006|j\u0013ki\u000C4L\u0014vja\u0019\u0009K\u0004|Li\u0000\u0009\u0018\u0003vi\u000F\u0018V_-\u000EG\u0000Wwx\u0011\u001BK\u0011xle\u0017\u0013a\u0017wli\u000A\u0002):"
      var length = blob.length
      // The first part of the first blob is one character long, so it goes through the extra XOR
      // in prepare.
      var partLength = 1
      var index = -1
      var key = 66
      var lastBlob = false
      while (true) {
        index++
        macStringsLocal[count++] = decode(key, prepare(blob.substring(index, index + partLength)))
        index += partLength
        if (index < length) {
          // each following part is prefixed with its length
          partLength = blob[index].code
          continue
        }
        if (lastBlob) break
        // the table is stored in two encrypted blobs with separate keys
        blob = "DM?\u001CU\u0012Eej\u0003\u0009Y\u0003j~w\u0005\u0001t\u0005mkk\u0006\u001Bc\u000F~dz\$\u000E]\u0005\u0014n{\u0006\u0006F\u0005yDq\u001E\u0006V\u0009hkj\u0003\u0000^Z\u0002/;\u0012DM?\u001CU\u0012Eej\u0003\u0009Y\u0003j~w\u0005\u0001\u0007x{\u0006\u000AQ\u0013n\u000Dy{\u001E<_\u0015enP\u000B\u0002UZ"
        length = blob.length
        // The second blob's first part is 34 characters long and is decoded with key 80.
        partLength = 34
        index = -1
        key = 80
        lastBlob = true
      }
      macStrings = macStringsLocal
    }

    /**
     * One-character parts get an extra XOR with 0x5b before decode.
     */
    private fun prepare(part: String): CharArray {
      val chars = part.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5b).toChar()
      }
      return chars
    }

    /**
     * The mask cycles over 7 positions; with key 66, position 0 uses 66 xor 90 = 24.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        val mask = when (position % 7) {
          0 -> 90
          1 -> 78
          2 -> 58
          3 -> 63
          4 -> 96
          5 -> 48
          else -> 91
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
