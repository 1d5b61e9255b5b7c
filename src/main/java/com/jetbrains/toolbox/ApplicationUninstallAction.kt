/*
 * Uninstalls a local feed item by first refusing when a process is running from its channel
 * directory, then removing files. Detected installs use the Windows uninstaller, a macOS command
 * with a shell `rm` fallback, or recursive deletion on Linux. Other installs are deleted
 * recursively, on Windows after being renamed aside. `checkRunningApplications` performs the
 * running-process check and the Windows rename, and its result tells `start` which directory to
 * delete. Both string tables are decoded by `decodeTable` when the companion is initialised.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import java.time.Instant
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

private const val WIN_MOVE_FILE_MAX_ATTEMPTS = 3

class ApplicationUninstallAction(
  private val item: LocalFeedItem,
  private val progress: ActionProgress,
) {
  public suspend fun start() {
    progress.update(i18n.tr(STRINGS[5]))

    val dirToRemove = item.channel.channelDirectory

    if (!dirToRemove.exists()) {
      errorResult(STRINGS[17] + item.feedItem.applicationType + STRINGS[15])
    }

    // `targetDir` is either the channel directory or, on Windows for non-detected items, its
    // renamed copy.
    val targetDir =
      try {
        // `skipMoving` is `isDetected`, so detected installs are never renamed.
        checkRunningApplications(dirToRemove, item.isDetected)
      } catch (e: Throwable) {
        errorResult(item.feedItem.presentableFullNameAndVersion + e.message)
      }

    if (item.isDetected) {
      // A Windows detected item without an uninstaller only logs here. It then falls into the else
      // branch, and since the OS is neither macOS nor Linux, it ends at the `errorResult` below.
      if (OS.isWindows() && item.uninstaller == null) {
        Logger.error(STRINGS[20] + item.applicationDir)
      }

      val localUninstaller = item.uninstaller

      if (OS.isWindows() && localUninstaller != null) {
        val errorMessage = STRINGS[12]

        try {
          // A failing uninstaller is logged and not rethrown, so `start` returns normally.
          Processes.executeProcessAndWait(File(localUninstaller), emptyList())
        } catch (t: Throwable) {
          Logger.error(t, errorMessage + t.message)
        }
      } else {
        val path = item.installDir

        if (OS.isMac()) {
          try {
            // On failure this falls back to a shell command built from `path`.
            Processes.executeProcessAndWait(File(STRINGS[14]), listOf(STRINGS[19], path))
          } catch (t: Throwable) {
            Logger.warn(t, STRINGS[8] + path + STRINGS[6] + t.message)
            // Characters that would break out of the quoted shell command are refused.
            if (path.contains('\\') || path.contains('\'') || path.contains('"')) {
              Logger.error(STRINGS[21] + path + STRINGS[0])
              return
            }

            try {
              val rmCommand = STRINGS[10] + (STRINGS[1] + path) + STRINGS[23]
              // The shell at `STRINGS[9]` receives `STRINGS[2]` and the concatenated command as
              // one argument. A failure is logged only.
              Processes.executeProcessAndWait(File(STRINGS[9]), listOf(STRINGS[2], rmCommand))
            } catch (t2: Throwable) {
              Logger.error(t2, STRINGS[3] + path + STRINGS[11] + t2.message)
            }
          }
        } else if (OS.isLinux()) {
          // The detected branch deletes `installDir` rather than `targetDir`.
          removeDirectoryRecursive(File(path))
        } else {
          errorResult(item.feedItem.presentableFullNameAndVersion + STRINGS[16])
        }
      }
    } else {
      try {
        // A failure here is not rethrown. The parent is removed only when `list()` returns null or
        // an empty array, and `parent!!` throws if `targetDir` has no parent.
        removeDirectoryRecursive(targetDir)
      } catch (e: Throwable) {
        val parent = targetDir.parentFile
        val parentContent = parent!!.list()
        if (parentContent == null || parentContent.size == 0) {
          removeDirectoryRecursive(parent)
        }
      }
    }
  }

  companion object {
    /** Encoded string tables: length-prefixed chunks, each XOR-masked with a key and a repeating 7-entry mask. */
    private val STRINGS: Array<String> =
      decodeTable("Mv!\u001B\u001DTk\u0016\"=S\u0010\u001Bw\u0013%u\u0012X\u0005n\u0018\"0S\u0017\u0006;\u0016v7\u0012\u001B\u001Fh\u001B7&\u001BTTh\u0018v<\u0007X\u001DhW8:\u0007X\u001Cz\u001920\u0017X\u0000tW\"=\u0016X\u0007s\u0012:9\u0001h\u0002Z3\u000E47;\u001D\u0017\u0000;\u000538\u001C\u000E\u0011;\u0001b\u000F\"8<\u001D\u000B\u0000z\u001B:<\u001D\u001FZ5Y/W7&S\u000C\u001C~W#&\u0016\u000AX;\u0016%>\u001A\u0016\u0013;\u00119'S\u0019\u0010v\u001E8<\u0000\u000C\u0006z\u00039'S\u000A\u001D|\u001F\"&IX\u0001b\u000E47;\u001D\u0017\u0000;\u000538\u001C\u000E\u0011;\u0012X#&\u0001W\u0016r\u0019y:\u0000\u0019\u0007x\u0005?%\u0007\u0018\u00139u\u0000\u0010\u0011w\u001Bv&\u0010\u000A\u001Dk\u0003vw\u0001\u0015T6\u00050u\u001CW!<\u0007\u0010Tz\u0013;<\u001D\u0011\u0007o\u00057!\u001C\u000ATi\u001E1=\u0007\u000BN;", 73, 35, "[XTrxoTjLT<cs\u00118LTuyh\u0000yUVye!T\u0001\u000D\u00077[Sr8i\u0019\u0017\"\u0019Shd;\u0010qK_\u007Fct\u0006a\u0019So7|\u001Bv\\6\"\u0019[<s~\u0000}ZNys;\u0000wVV<tz\u001AvVN<u~TmWSrdo\u0015tU_x7t\u001A8MRud;\u0007aJNyz\u0011[XTrxoTmWSrdo\u0015tU\u001A\u0001\u000D\u00035K\\(VV\u001Aiyr\u001AkM[p{~\u00068_Un7o\u001C}\u0019^yc~\u0017l\\^<ct\u001Bt\u0019Sr7\u000DVVN<e~\u0019wOSrp;\u0001\u000D ?\u001B\u001Ak~o\u001C8X^q~u\u001DkMH}ct\u00068IHuar\u0018}^_o", 28, 76, 0x38, intArrayOf(84, 117, 118, 80, 91, 87, 56))

    /**
     * Decoded in the same format as `STRINGS` but with its own keys and mask; only
     * `checkRunningApplications` reads it.
     */
    private val CHECK_STRINGS: Array<String> =
      decodeTable("EFr8Q>KkHj3\u001E\u000A(Uy;Q<\u0002h@1?<\u0007u\"\u001E#\u0018&Ui8P#\u0005a\u0007s\$\u001E#\u001Fu\u0007z?R/\u0018&Fn3\u001E#\u0005&Ro3\u0005j\u0008jHo3\u001E#\u001F&Fr2\u001E>\u0019\u007F\u0007}1_#\u0005\u0004&Ssv\u000A*\u0007}\"J/\u0006vS<\u0004&Ssv\u0001\u0009\u0001\u0009\u0006KHj3Zj", 12, 73, "z\u0001z\u0001z\u0001z\u0001z;Ot\u000E\u0005=Kw\u00161\u001CVmKm\u001B'OC?VuU=\u001BVm]q\u00071\u000CQ\"KaNt\u000CI\"J}U=\u001B\u0005,W|U \u001D\\mX\u007F\u0014=\u0001'Ot\u0006QmPkU&\u001AK#Pv\u0012oOF!Vk\u0010t\u0006QmXv\u0011t\u001BW4\u0019y\u00125\u0006K!4t\u001FW\"Z}\u0006'OW8WkU2\u001DJ \u0019l\u001D1OA\$K}\u0016 \u0000W4*4t\u001FW\"Z}\u0006'OW8WkU2\u001DJ \u0019l\u001D1OD=It\u001C7\u000EQ\$VvU6\u001AK)U}", 1, 58, 0x22, intArrayOf(79, 110, 85, 31, 119, 3, 34))

    /**
     * Drops empty strings but keeps duplicates: ("/a", "/a", "") gives ["/a", "/a"].
     */
    private fun listOfNonEmpty(vararg path: String): List<String> = buildList {
      for (s in path) if (s.isNotEmpty()) {
        add(s)
      }
    }

    /**
     * Runs only the check for the current platform and returns the directory the caller should
     * delete.
     */
    suspend fun checkRunningApplications(
      dir: File,
      skipMoving: Boolean,
    ): File {
      if (OS.isMac()) {
        val paths = listOfNonEmpty(dir.absolutePath, dir.canonicalPath, dir.path)
        val isScanForProcess = Processes.scanForProcessesFromPath(paths)

        if (isScanForProcess) {
          Logger.info(CHECK_STRINGS[17])
          errorResult(CHECK_STRINGS[15])
        }
      }

      if (OS.isLinux()) {
        val paths = listOfNonEmpty(dir.path, dir.canonicalPath, dir.absolutePath)
        val scanProcPidCwd = Processes.scanProcPidCwd(paths)
        if (scanProcPidCwd) {
          Logger.info(CHECK_STRINGS[16])
          errorResult(CHECK_STRINGS[14])
        }
      }

      if (OS.isWindows()) {
        val isProcessGoing =
          Win32Integration.listPathsOfWindowsRunningProcesses().any {
            it.contains(dir.canonicalPath)
          }

        if (isProcessGoing) {
          Logger.info(CHECK_STRINGS[16])
          errorResult(CHECK_STRINGS[2])
        }

        if (!skipMoving) {
          val toDeleteLater =
            File(dir.canonicalPath + CHECK_STRINGS[1] + Instant.now().toEpochMilli())
          var moved = false
          // Up to three attempts, one second apart.
          for (i in 1..WIN_MOVE_FILE_MAX_ATTEMPTS) {
            try {
              moveFile(dir, toDeleteLater, false)
              moved = true
              Logger.info(CHECK_STRINGS[8] + dir + CHECK_STRINGS[5] + toDeleteLater)
              break
            } catch (t: Throwable) {
              Logger.info(CHECK_STRINGS[0] + dir + CHECK_STRINGS[3] + toDeleteLater + CHECK_STRINGS[4] + i)
              // There is no delay after the last attempt, so the retries wait at most 2000 ms in
              // total.
              if (i < WIN_MOVE_FILE_MAX_ATTEMPTS) {
                delay(1000)
              }
            }
          }
          if (moved) {
            // Returning the renamed path makes `start` delete the moved copy.
            return toDeleteLater
          }

          errorResult(CHECK_STRINGS[2])
        }
      }

      // Reached on macOS and Linux when nothing is running, and on Windows when `skipMoving` is
      // set.
      return dir
    }

    /**
     * Decodes both strings into one list in order, so indices into the second string continue
     * after the last chunk of the first. The two strings use separate first-chunk lengths and keys
     * but share `singleXor` and `mask`.
     */
    private fun decodeTable(
      first: String,
      firstLength: Int,
      firstKey: Int,
      second: String,
      secondLength: Int,
      secondKey: Int,
      singleXor: Int,
      mask: IntArray,
    ): Array<String> {
      val out = ArrayList<String>()
      decodeChunks(first, firstLength, firstKey, singleXor, mask, out)
      decodeChunks(second, secondLength, secondKey, singleXor, mask, out)
      return out.toTypedArray()
    }

    // Each chunk after the first is preceded by a character holding its length.
    private fun decodeChunks(
      encoded: String,
      firstLength: Int,
      key: Int,
      singleXor: Int,
      mask: IntArray,
      out: MutableList<String>,
    ) {
      var start = 0
      var length = firstLength
      while (true) {
        out += decode(encoded.substring(start, start + length), key, singleXor, mask)
        val end = start + length
        if (end >= encoded.length) {
          return
        }
        length = encoded[end].code
        start = end + 1
      }
    }

    /**
     * A one-character chunk is first XORed with `singleXor`. Then every character is XORed with
     * `key` combined with `mask[index % 7]`, and the result is interned.
     */
    private fun decode(chunk: String, key: Int, singleXor: Int, mask: IntArray): String {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleXor).toChar()
      }
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
