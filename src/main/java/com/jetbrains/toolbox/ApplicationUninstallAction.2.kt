package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import java.time.Instant
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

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

    val targetDir =
      try {
        checkRunningApplications(dirToRemove, item.isDetected)
      } catch (e: Throwable) {
        errorResult(item.feedItem.presentableFullNameAndVersion + e.message)
      }

    if (item.isDetected) {
      if (OS.isWindows() && item.uninstaller == null) {
        Logger.error(STRINGS[20] + item.applicationDir)
      }

      val localUninstaller = item.uninstaller

      if (OS.isWindows() && localUninstaller != null) {
        val errorMessage = STRINGS[12]

        try {
          Processes.executeProcessAndWait(File(localUninstaller), emptyList())
        } catch (t: Throwable) {
          Logger.error(t, errorMessage + t.message)
        }
      } else {
        val path = item.installDir

        if (OS.isMac()) {
          try {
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
              Processes.executeProcessAndWait(File(STRINGS[9]), listOf(STRINGS[2], rmCommand))
            } catch (t2: Throwable) {
              Logger.error(t2, STRINGS[3] + path + STRINGS[11] + t2.message)
            }
          }
        } else if (OS.isLinux()) {
          removeDirectoryRecursive(File(path))
        } else {
          errorResult(item.feedItem.presentableFullNameAndVersion + STRINGS[16])
        }
      }
    } else {
      try {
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
      decodeTable("", 'B'.code, 35, "", 24, 76, 0x38, intArrayOf(84, 117, 118, 80, 91, 87, 56))

    private val CHECK_STRINGS: Array<String> =
      decodeTable("", 15, 73, "", 'N'.code, 58, 0x22, intArrayOf(79, 110, 85, 31, 119, 3, 34))

    private fun listOfNonEmpty(vararg path: String): List<String> = buildList {
      for (s in path) if (s.isNotEmpty()) {
        add(s)
      }
    }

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
          for (i in 1..3) {
            try {
              moveFile(dir, toDeleteLater, false)
              moved = true
              Logger.info(CHECK_STRINGS[8] + dir + CHECK_STRINGS[5] + toDeleteLater)
              break
            } catch (t: Throwable) {
              Logger.info(CHECK_STRINGS[0] + dir + CHECK_STRINGS[3] + toDeleteLater + CHECK_STRINGS[4] + i)
              if (i < 3) {
                delay(1000)
              }
            }
          }
          if (moved) {
            return toDeleteLater
          }

          errorResult(CHECK_STRINGS[2])
        }
      }

      return dir
    }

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
