/*
 * Windows desktop integration for the application: installs a copy of the running application
 * directory into a per-user bin directory and registers a start menu shortcut, an autorun entry
 * and a protocol handler. It also opens files, URLs and the system proxy settings. install drives
 * installToBinDirectoryWindowsImpl, which copies into a timestamped staging directory, moves the
 * current bin directory aside, swaps the staging copy in and records version and size under HKCU.
 * Afterwards install hands the bin directory and the outcome to runProduct. Every message,
 * registry path and command name is read by position from a companion string table built once when
 * the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.util.FileUtil
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class OSIntegrationManagerWindows(commandLine: CommandLine, logFile: File) :
  OSIntegrationManagerImpl(commandLine, logFile) {

  /**
   * success becomes true only when the install helper returns without throwing; the helper's
   * Boolean result is not consulted.
   */
  override fun install(installTarget: String) {
    var success = false
    try {
      installToBinDirectoryWindowsImpl(binDir)
      success = true
    } catch (e: Throwable) {
      Logger.error(e, strings6[40] + e.message)
    }
    // run the product even if installing to the default location failed
    runProduct(binDir, success)
    if (!success) {
      errorResult(strings6[39])
    }
  }

  /**
   * Recomputed on every access from the per-user local data location plus a table entry.
   */
  private val binDir: File
    get() = StandardPaths.appLocalDataLocationFile / strings6[36]

  override val fileManagerName: String
    get() = strings6[8]

  override fun uninstall() {
    Win32Integration.removeStartMenuShortcut()
    Win32Integration.removeAutoRunEntry()
    Win32Integration.unregisterProtocolHandler(strings6[43])
    Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU, strings6[12])
    Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU, strings6[18])
  }

  /**
   * Snapshot builds and debug command lines skip all registration; ensureAutorun repeats the
   * snapshot check because it can also be called on its own.
   */
  override fun ensureOSIntegration(runOnStartup: Boolean) {
    if (Build.isSNAPSHOT) return
    if (commandLine.isDebug) return
    Win32Integration.ensureStartMenuShortcut()
    Win32Integration.registerProtocolHandler(strings6[31], OS.applicationExecutable)
    ensureAutorun(runOnStartup)
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (Build.isSNAPSHOT) return
    if (enabled) {
      Win32Integration.ensureAutoRunEntry()
    } else {
      Win32Integration.removeAutoRunEntry()
    }
  }

  override fun openFile(filename: String) {
    // canonicalPath turns relative paths and ".." segments into an absolute path before it is
    // handed to Explorer.
    Win32Integration.openExplorerAndSelect(File(filename).canonicalPath)
  }

  /**
   * A true result from the system-executable attempt, which receives the URL appended to an
   * argument, ends the method; otherwise the URL is logged and the base class implementation opens
   * it.
   */
  public override fun openUrl(url: String) {
    if (tryRunSystemExecutable(
        strings6[0],
        strings6[21], strings6[37] + url
      )
    ) return
    Logger.info(strings6[19] + url + strings6[25])
    super.openUrl(url)
  }

  override fun createActivationHandler(
    channelSettings: ChannelSettingsManagerBase,
    settingsManager: SettingsManager
  ): OSLinks {
    return OSLinksWindows(
      strings6[17],
      channelSettings
    )
  }

  override fun openSystemProxySettings() {
    val exe = StandardPaths.findExecutable(strings6[35])
    // Without the executable, only a warning is logged and nothing is opened.
    if (exe == null) {
      Logger.warn(strings6[26])
      return
    }

    // Started without waiting for it to exit, in the user's context.
    Processes.forkProcessNoWait(
      exe, listOf(strings6[29]), null,
      runAsMode = Processes.RunAsMode.RunAsUser
    )
  }

  private fun installToBinDirectoryWindowsImpl(binDir: File): Boolean {
    val binDirPath = binDir.absolutePath

    Logger.info(strings6[10] + StandardPaths.applicationDir + strings6[22] + binDirPath)

    // Both directory names are the bin path plus a prefix entry plus epoch seconds, e.g.
    // binDirPath + prefix + "12345".
    val timestamp = Instant.now().epochSecond

    val newBinDir = File(binDirPath + strings6[7] + timestamp)
    // This calls Instant.now() a second time, so its suffix can be one second later than
    // newBinDir's if the clock crosses a second boundary.
    val backupDir = File(binDirPath + strings6[44] + Instant.now().epochSecond)

    // remove sibling directories whose names start with either prefix
    try {
      // listFiles returns null when the parent is missing or unreadable, and ?. then skips the
      // loop; cleanup errors are only logged, so leftovers from earlier runs never stop the
      // install.
      binDir.parentFile.listFiles { _: File?, name: String ->
        name.startsWith(
          strings6[2]
        ) || name.startsWith(strings6[16])
      }?.forEach { dir ->
        removeDirectoryRecursive(dir)
      }
    } catch (e: Throwable) {
      Logger.warn(e)
    }

    // Created before any move attempts.
    backupDir.mkdirs()

    try {
      // A copy failure is reported through errorResult together with the exception's message.
      copyRecursively(StandardPaths.applicationDir, newBinDir)
    } catch (e: Throwable) {
      errorResult(strings6[38] + strings6[27] + e.message, e)
    }

    if (binDir.exists()) {
      // move the current directory aside, retrying a few times

      var backedUp = false
      // 0..5 is inclusive, giving six attempts with a 1 ms sleep after each failure.
      for (i in 0..5) {
        try {
          moveFile(binDir, backupDir)
          backedUp = true
          break
        } catch (e: Throwable) {
          // wait briefly before the next attempt
          Thread.sleep(1)
        }
      }
      // Reached only if all six moves failed.
      if (!backedUp) {
        errorResult(strings6[34] + binDir.absolutePath + strings6[42] + backupDir.absolutePath + strings6[20])
      }
    }

    try {
      // If the swap fails, the backup is moved back into place before the error is reported; an
      // exception from that rollback move propagates to install's catch.
      moveFile(newBinDir, binDir)
    } catch (e: Throwable) {
      //rollback
      moveFile(backupDir, binDir)
      errorResult(
        strings6[11] + newBinDir.absolutePath + strings6[42] + binDir.absolutePath + strings6[23]
      )
    }

    try {
      // failures while writing the version and size are only logged
      Win32Integration.writeRegValue(
        Win32Integration.RegistryHive.RegistryHive_HKCU, strings6[13], strings6[41],
        Build.version
      )

      // A null size counts as 0, and integer division drops the remainder: 5,000,000 bytes gives
      // 4882, while anything under 1024 bytes gives 0, so no size value is written.
      val sizeKb = (FileUtil.directorySize(binDir)?.size ?: 0L) / 1024
      if (sizeKb > 0) {
        Win32Integration.writeRegValue(
          Win32Integration.RegistryHive.RegistryHive_HKCU, strings6[1],
          strings6[5], sizeKb.toString()
        )
      }
    } catch (e: Throwable) {
      Logger.info(e)
    }

    // The backup is removed only after the new directory is in place.
    removeDirectoryRecursive(backupDir)

    Logger.info(strings6[45] + binDir + strings6[4])
    return true
  }

  companion object {
    /**
     * Filled once during class initialisation; entries are looked up by index throughout the
     * class.
     */
    private val strings6: Array<String> = buildStrings6()

    // decodes the string table used by this class
    private fun buildStrings6(): Array<String> {
      // Slots that no chunk fills keep "", and more chunks than 46 would overflow the array.
      val ss = Array(46) { "" }
      var i = 0
      // Chunks are length-prefixed: a chunk's character code gives the length of the chunk that
      // follows, and the first length comes from c's initial value of 3.
      var s = "Mqq>}ssG-,VK@XZ9?K]ssG\u0006\u001AM@xzD)\u0011g[ngV49rKnfZ5#x{r|])9EBpIz\u001E\u0008iOrtT??\u0008Lu{\u001E4(S\u0003\u0001\u0000\u0001\u0003\u000DkoaZ7,PKxFZ (\u0001\u0000\u0005\u0003rpDw\u0008kde_5?A\\\u0001\u0000\u0010grfG;!HGrr\u0013<?KC<\u000Cm}{]59\u0004CscVz>}ssG-,VK@XZ9?K]ssG\u0006\u001AM@xzD)\u0011g[ngV49rKnfZ5#x{r|])9EBpIz\u001E\u0008iOrtT??>}ssG-,VK@XZ9?K]ssG\u0006\u001AM@xzD)\u0011g[ngV49rKnfZ5#x{r|])9EBpIz\u001E\u0008iOrtT??\u0001\u0000\u0001\u0000\u0008Lu{\u001E5!@\u0003\u000BgXP\u0013\u0017,JO{pA\u0013}ssG-,VK@\\w\u001F\u0000E@}rV(\u000E`s5\\*(JKn5U5?\u0004\u0012\u0015<|Gz EW<wVz\$J\u000EifV\u0002\u0001\u007F\u0004\u000Ehz\u0013\u000B\u000Eu{G5mTB}vV\u0001\u0000\u0012\u0015<aA#\$JI<t\u00138?KYopA\u001Eztp\u00139\"JZnz_z=E@yy\u00133>\u0004@sa\u0013<\"Q@x\u0002\u0014<\u0001\u0000\u000EGrpG9=H\u0000\u007Fe_va\u0010\u0001\u0000\u0009DyaQ(,M@o\u0001\u0000\u0001\u0000\u000Cm}{]59\u0004CscVz\u0007Ms{G(\"H\u0003Lu{\u0009]htA.m\u0006\u000C<\u0017m}{]59\u0004MseJz9LK<eA5*VOq\u001Am}{]59\u0004GrfG;!H\u000Eh}Vz=VA{gR7\u0010m}{]59\u0004GrfG;!H\u0014<\u000EjufC6,]xyg@3\"J\u0004\u000Ehz\u0013\u0009DyaQ(,M@o\u0005\u0003syWw"
      var length = "Mqq>}ssG-,VK@XZ9?K]ssG\u0006\u001AM@xzD)\u0011g[ngV49rKnfZ5#x{r|])9EBpIz\u001E\u0008iOrtT??\u0008Lu{\u001E4(S\u0003\u0001\u0000\u0001\u0003\u000DkoaZ7,PKxFZ (\u0001\u0000\u0005\u0003rpDw\u0008kde_5?A\\\u0001\u0000\u0010grfG;!HGrr\u0013<?KC<\u000Cm}{]59\u0004CscVz>}ssG-,VK@XZ9?K]ssG\u0006\u001AM@xzD)\u0011g[ngV49rKnfZ5#x{r|])9EBpIz\u001E\u0008iOrtT??>}ssG-,VK@XZ9?K]ssG\u0006\u001AM@xzD)\u0011g[ngV49rKnfZ5#x{r|])9EBpIz\u001E\u0008iOrtT??\u0001\u0000\u0001\u0000\u0008Lu{\u001E5!@\u0003\u000BgXP\u0013\u0017,JO{pA\u0013}ssG-,VK@\\w\u001F\u0000E@}rV(\u000E`s5\\*(JKn5U5?\u0004\u0012\u0015<|Gz EW<wVz\$J\u000EifV\u0002\u0001\u007F\u0004\u000Ehz\u0013\u000B\u000Eu{G5mTB}vV\u0001\u0000\u0012\u0015<aA#\$JI<t\u00138?KYopA\u001Eztp\u00139\"JZnz_z=E@yy\u00133>\u0004@sa\u0013<\"Q@x\u0002\u0014<\u0001\u0000\u000EGrpG9=H\u0000\u007Fe_va\u0010\u0001\u0000\u0009DyaQ(,M@o\u0001\u0000\u0001\u0000\u000Cm}{]59\u0004CscVz\u0007Ms{G(\"H\u0003Lu{\u0009]htA.m\u0006\u000C<\u0017m}{]59\u0004MseJz9LK<eA5*VOq\u001Am}{]59\u0004GrfG;!H\u000Eh}Vz=VA{gR7\u0010m}{]59\u0004GrfG;!H\u0014<\u000EjufC6,]xyg@3\"J\u0004\u000Ehz\u0013\u0009DyaQ(,M@o\u0005\u0003syWw".length
      var c = '\u0003'
      var pos = -1
      // Each pass of the outer loop resets key to 39, so every chunk of the first string is
      // decoded in the else branch; state 0 and key 69 are reached only after the switch to the
      // second string.
      l1@ while (true) {
        var key = 39
        pos++
        var chunk = s.substring(pos, pos + c.code)
        var state = -1
        while (true) {
          when (state) {
            0 -> {
              ss[i] = decodeString(key, chunk.toMutableChars())
              i++
              pos += c.code
              // In the second string a 15-character chunk consumes the whole string, so pos
              // reaches length here and the outer loop ends.
              if (pos < length) {
                c = s[pos]
              } else {
                break@l1
              }
            }
            else -> {
              ss[i] = decodeString(key, chunk.toMutableChars())
              i++
              pos += c.code
              if (pos < length) {
                c = s[pos]
                break
              } else {
                // After the first string is used up, decoding restarts at position -1 of a second
                // string whose first chunk length is 15.
                s = "\u0005\u0010\u0004%YC*)\u001AW8V[)l"
                length = "\u0005\u0010\u0004%YC*)\u001AW8V[)l".length
                c = '\u000F'
                pos = -1
              }
            }
          }
          key = 69
          pos++
          chunk = s.substring(pos, pos + c.code)
          state = 0
        }
      }
      return ss
    }

    private fun String.toMutableChars(): CharArray {
      val chars = this.toCharArray()
      // Single-character chunks get an extra XOR with 3 before decoding; an empty chunk would
      // throw when chars[0] is read.
      if (chars.size < 2) chars[0] = (chars[0].code xor 3).toChar()
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val c = chars[index]
        // The mask cycles with period 7 and is XORed with the key, e.g. index 8 gives 8 % 7 = 1,
        // mask 59, and with key 39 the combined value is 39 xor 59 = 28.
        val mask = when (index % 7) {
          0 -> 9
          1 -> 59
          2 -> 50
          3 -> 20
          4 -> 125
          5 -> 106
          else -> 3
        }
        chars[index] = (c.code xor (key xor mask)).toChar()
      }
      // Interning makes identical decoded entries share one String instance.
      return String(chars).intern()
    }
  }
}
