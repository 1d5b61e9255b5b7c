/*
 * Removes one locally installed build by showing a progress message, refusing to proceed if the
 * application is found running, and then deleting its files. The order in start() is fixed:
 * existence check, running-application check, the caller's callback, marker file deletion, and
 * finally recursive deletion of the install directory. All log and error text is assembled from
 * fragments that the companion object rebuilds once, from masked character data, when the class
 * loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationRemoveBuildAction(
  private val item: LocalFeedItem,
  private val callback: suspend () -> Unit,
  private val progress: ActionProgress
) {

  /**
   * A missing install directory only logs a warning and returns, so neither the callback nor any
   * deletion happens in that case.
   */
  suspend fun start() {
    val removingMessage = i18n.tr(strings[2])
    progress.update(removingMessage, false)

    val installDir = item.installDir

    val applicationFile = File(installDir)


    Logger.info(strings[1] + item + strings[0] + applicationFile + strings[6] + item)

    if (!applicationFile.exists()) {
      Logger.warn(strings[9] + applicationFile + strings[7])
      return
    }
    // Any Throwable from the running-application check is passed to errorResult with the build's
    // full name and version prepended to the message, and the original exception is attached.
    val appDir = try {
      ApplicationUninstallAction.checkRunningApplications(applicationFile, false)
    } catch (e: Throwable) {
      errorResult(item.feedItem.presentableFullNameAndVersion + e.message, e)
    }

    // The callback runs only after the running-application check completes, and before anything is
    // deleted.
    callback()

    removeMarkerFile()

    removeApplicationDir(item.feedItem, appDir)
  }

  /**
   * The marker file is deleted only if it exists, and the result of delete() is ignored.
   */
  private fun removeMarkerFile() {
    val feedItemFile = item.getFeedItemFile()
    if (feedItemFile.exists()) {
      feedItemFile.delete()
    }
  }

  companion object {
    // Message fragments are kept masked and unmasked when the class is loaded
    private val strings: Array<String> = unmaskStrings()
    private val companionStrings: Array<String> = unmaskCompanionStrings()

    /**
     * The check uses the directory returned by the running-application check, not the raw install
     * path.
     */
    private fun removeApplicationDir(item: RemoteFeedItem, appDir: File) {
      if (!appDir.exists()) errorResult(companionStrings[1] + item.applicationType + companionStrings[0])
      removeDirectoryRecursive(appDir)
    }

    @Suppress("UNCHECKED_CAST")
    private fun unmaskStrings(): Array<String> {
      val result = arrayOfNulls<String>(11)
      var count = 0
      var data = "\\M\u0005\u001D1\$\u000F.N\u001A\u001D*m~\u001B\u000B\u0015\u00075ht\\\u000B.N\u001A\u001D*m~\u001B\u0005Y\\\u0001\u001A\u0001\u001A\u0001\u001A"
      var length = data.length
      // The first chunk's length and the key are set here, and every later chunk length comes from
      // the prefix character read at the end of each pass.
      var chunk = 6
      var index = -1
      var key = 91
      var secondPart = false
      while (true) {
        index++
        result[count++] = xorChars(key, flipSingleChar(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          // Each chunk is preceded by its length
          chunk = data[index].code
          continue
        }
        // After the first block is used up, one more pass runs over a second block with a chunk
        // length of 9 and key 58, then the loop ends.
        if (secondPart) break
        // The second block of masked data uses another key
        data = "&js}I\u0017\u0008'j\"=.yvNE\u001Fr>6vE\u000C\u0002if6}R\u0011\u0019t\$q3I\u000AQo/{|K\u0000\u0001{\u0014I\"s3_\u0010\u0018q.6wT\u0017\u0014~>yaDE\u0001{"
        length = data.length
        chunk = 9
        index = -1
        key = 58
        secondPart = true
      }
      return result as Array<String>
    }

    /**
     * Only one-character chunks are changed here, by an extra XOR with 0x4b, and longer chunks
     * pass through untouched.
     */
    private fun flipSingleChar(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4b).toChar()
      }
      return chars
    }

    private fun xorChars(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every seven positions, so position 0 with key 91 is XORed with 91 xor
        // 39 = 124.
        val mask = when (i % 7) {
          0 -> 39
          1 -> 112
          2 -> 44
          3 -> 41
          4 -> 7
          5 -> 95
          else -> 75
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // intern() returns the canonical pooled instance of each rebuilt fragment.
      return String(chars).intern()
    }

    /**
     * Uses the same chunk layout as unmaskStrings, but with a single block, key 20, and its own
     * seven-value mask.
     */
    @Suppress("UNCHECKED_CAST")
    private fun unmaskCompanionStrings(): Array<String> {
      val result = arrayOfNulls<String>(2)
      var count = 0
      val data = "-\u0004\u007F-%?\u0005bMg!`{\u000EeAh1/m\u001E7Mxe'p\u0009r\u0019TEe+/kGeAf*6zGv\u0004i0)s\u00037Kme"
      val length = data.length
      var chunk = 29
      var index = -1
      while (true) {
        index++
        result[count++] = xorCompanionChars(20, flipSingleCompanionChar(data.substring(index, index + chunk)))
        index += chunk
        // The loop stops once the index reaches the end of the data, so no length prefix is read
        // past it.
        if (index >= length) break
        chunk = data[index].code
      }
      return result as Array<String>
    }

    private fun flipSingleCompanionChar(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x73).toChar()
      }
      return chars
    }

    private fun xorCompanionChars(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 3
          1 -> 48
          2 -> 31
          3 -> 81
          4 -> 84
          5 -> 11
          else -> 115
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
