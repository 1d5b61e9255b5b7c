/*
 * Provides the shared, platform-independent part of the OS integration, while a companion factory
 * picks the Windows, Linux or Mac subclass that supplies install, uninstall, autorun, file opening
 * and activation handling. At startup, performStartupTasks routes the command line to uninstall,
 * install or the normal autorun check, and returns true when the process should stop after that
 * task. Other helpers open URLs through the first browser executable found, open logs and paths
 * through the subclass openFile, launch a product binary, use the system clipboard and find
 * versioned config directories from trailing-star patterns. Texts and path fragments come from two
 * string tables decoded once when the companion initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/**
 * Base class for the platform specific OS integration of Toolbox.
 * */
abstract class OSIntegrationManagerImpl(protected val commandLine: CommandLine,
                                        private val logFile: File) : OSIntegrationManager {

  /**
   * Lazy, so the AWT toolkit is only asked for the system clipboard on the first clipboard call,
   * not on construction.
   */
  private val clipboard: Clipboard by lazy { Toolkit.getDefaultToolkit().systemClipboard }

  abstract fun install(installTarget: String)
  abstract fun uninstall()
  open fun ensureOSIntegration(runOnStartup: Boolean) {
    // Autorun is only managed for non-snapshot builds outside debug mode. performStartupTasks
    // catches ExitAfterStartupTaskPerformedException thrown from an override of this method.
    if (!Build.isSNAPSHOT && !commandLine.isDebug) {
      ensureAutorun(runOnStartup)
    }
  }

  /**
   * Add or remove the Toolbox autostart.
   * */
  abstract fun ensureAutorun(enabled: Boolean)

  /**
   * Open (an external editor) with the [filename].
   * */
  abstract fun openFile(filename: String)

  /**
   * Open [filename] with external editor.
   * */
  override fun editFile(filename: String) {
    // Delegates to openUrl, so the filename becomes the argument of the first browser executable
    // that is found.
    openUrl(filename)
  }

  /**
   * Open (an external log viewer) with the [eventLogPath].
   */
  override fun openEventLog(eventLogPath: String) {
    // Goes through openPath, which expands environment variables and logs failures instead of
    // throwing.
    openPath(eventLogPath)
  }

  /**
   * Redirect the URL request (hotlink) to the system.
   * */
  override fun openUrl(url: String) {
    val browsers = arrayOf(strings[39], strings[22], strings[14])
    // Candidates are tried in order, and any stops at the first one that tryRunSystemExecutable
    // reports as found, so later names are never run.
    val foundInPath = browsers.any { tryRunSystemExecutable(it, url) }
    if (!foundInPath) {
      // Reached only when no candidate resolves. The URL stays unopened and no exception reaches
      // the caller.
      Logger.error(strings[44] + url)
    }
  }

  abstract fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager): OSLinks

  /**
   * Open (an external viewer) with the log.
   */
  open fun openLogFile() {
    val error = strings[31]
    try {
      // Any Throwable from the subclass openFile is caught and logged, so callers never see a
      // failure.
      openFile(logFile.absolutePath)
    }
    catch (t: Throwable) {
      Logger.error(t, error + t.message)
    }
  }

  companion object {
    // string table of this class, decoded once on initialization
    private val strings: Array<String> = decodeStrings(
      listOf(Triple("VOJ i\"\u0018\u0011][5~zV]P\u00109tnVRRZ\u007Fov^PHJ1vt\u0001\u000F\u0001\u000F\u0016}ZP>ul\u0017QK[>:l_[\u001BN1np\u000D\u001E\u0012\u0013\u0016K ~yC[\u0016M%y{R[_[4\u0001\u000F\u0001\u000F\u000A\u0013\u0016S9tqZWA[\u0015mPW jqYY\u001BJ8\u007F8G_OJ5hv\u0017\u000BWUM\${t[\u0010WQ7\u0001\u000F\u0001\u000F\u0004\u0016\u0015\u0015y\u0001\u000F\u000DF\u0016I'm5ULTI#\u007Fj\u0004\u001E\u0015\u0010~\u0001\u000F\u0007QKJ9uvD\u0001\u000F\u000AKKZ1n}\u0019RTY\u0007QKJ9uvD\u001C}ZP>ul\u0017]W[1t8BN\u001BJ8\u007F8XR_\u001E<u\u007FD\u0010M^P#sz[[\u0016\\\"uoD[I\u000F\u0013\u0016K ~yC[\u0016X1stRZ\u0001\u000F\u000E\u0013\u0016I1sl\u001AXTL}jqS\u0001\u000F\u0009mO_\"nqYY\u001B\u0001\u000F\u0006]TP6s\u007F\u000EwUM\${t[WUYpnw\u0017\u001A}ZP>ul\u0017QK[>:l_[\u001BR?}8QWW[j:\u0006KKZ1n}\u0001\u000F\u0001\u000F\u0010}ZP>ul\u0017WUM\${t[\u0004\u001B\u0017\u0004\u001BW\$:vVS^Mptw\u0017ZRL5ylXLB\u000CkUW>ilVRWW>}\u0001\u000F\u0008F_Y}uhRP\u001C\u0004\u001BW\$:pVM\u001BP?:hVL^P\$:|^L^]\$ujN\u0019}ZP>ul\u0017QK[>:l_[\u001BR?}8QWW[p\u0007\u0013\u0016Z5xmP\u000D}ZP>ul\u0017MO_\"n8\u0019pT\u001E2hw@M^Lp|wBP_\u001E\$u8XN^Pp(iZW\$svP\u001E]Q\":l_[\u001BN\"\u007Fn^QNMpjjX]^M#:lX\u001E^F9n\u0001\u000F.mPW jqYY\u001BJ8\u007F8G_OJ5hv\u001B\u001ERJp~wRM\u001BP?n8RP_\u001E'sl_\u001E\u0011\u0004p\u0001\u000F\u0008mO_\"n}S\u001E\u000DKKZ1n}\u001A\\Z];oh\u0001\u000F\u0001\u000F\u0001\u000F\u0015mPW jqYY\u001BJ8\u007F8G_OJ5hv\u0017\u0001\u000F", 34, 43), Triple("YF", 2, 118)),
      intArrayOf(21, 16, 21, 123, 49, 51, 28),
      0x1c)

    // string table of the companion, decoded once on initialization
    private val companionStrings: Array<String> = decodeStrings(
      listOf(Triple("*\u001CIaAU3i^n{WDcvAy}ST*wV<|KS7|\\", 1, 42), Triple("u[{o\u001AA|RO{,\u0001Zi\u0010Eqy\u0001Q'\u0010", 22, 6)),
      intArrayOf(54, 37, 24, 10, 105, 51, 27),
      0x1b)

    /**
     * Decodes length-prefixed chunks of every segment (data, length of the first chunk, segment key)
     * by xoring each character with the segment key and a position dependent key.
     */
    private fun decodeStrings(segments: List<Triple<String, Int, Int>>, positionKeys: IntArray, singleCharKey: Int): Array<String> {
      // Each segment is split into chunks: the first chunk is firstLength characters long, and
      // after every chunk one character gives the length of the next chunk as its code. For
      // example, with firstLength 3 and data length 8, chunk one is characters 0 to 2. If
      // character 3 has code 4, chunk two is characters 4 to 7, and the loop then stops. Results
      // keep chunk order across segments, and other code indexes them by that order.
      val result = ArrayList<String>()
      for ((data, firstLength, segmentKey) in segments) {
        var length = firstLength
        var position = 0
        while (true) {
          val chars = data.substring(position, position + length).toCharArray()
          // One-character chunks get an extra xor with singleCharKey before the common key is
          // applied.
          if (chars.size < 2) {
            chars[0] = (chars[0].code xor singleCharKey).toChar()
          }
          for (index in chars.indices) {
            // The index restarts for each chunk, and the position key cycles every seven
            // characters, so index 9 uses positionKeys[2].
            chars[index] = (chars[index].code xor (segmentKey xor positionKeys[index % 7])).toChar()
          }
          // Interning makes equal decoded strings share one pooled instance.
          result += String(chars).intern()
          position += length
          // After the last chunk the position equals the data length, so no trailing length
          // character is read.
          if (position >= data.length) {
            break
          }
          // the next character holds the length of the following chunk
          length = data[position].code
          position++
        }
      }
      return result.toTypedArray()
    }

    fun create(commandLine: CommandLine, logFile: File): OSIntegrationManagerImpl {
      // The checks run in the order Windows, Linux, Mac, and the first true one wins. Any other OS
      // throws IllegalStateException with a message from the companion table.
      return when {
        OS.isWindows -> OSIntegrationManagerWindows(commandLine, logFile)
        OS.isLinux -> OSIntegrationManagerLinux(commandLine, logFile)
        OS.isMac -> OSIntegrationManagerMac(commandLine, logFile)
        else -> throw IllegalStateException(companionStrings[1])
      }
    }

    /**
     * Run a program with the specified [executable] and [args].
     */
    fun tryRunSystemExecutable(executable: String, vararg args: String): Boolean {
      val path = StandardPaths.findExecutable(executable)
      // An unresolved executable is logged and reported as false. Otherwise the method returns
      // true once forkProcessNoWait returns, and an exception from that call propagates to the
      // caller.
      if (path == null) {
        Logger.error(companionStrings[2] + executable)
        return false
      }

      Processes.forkProcessNoWait(path, args.toList(), StandardPaths.applicationDir)
      return true
    }
  }

  override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String> {
    val recentProjectsFilename = config.recentProjectsFilename
    // The directory of config.directory under the home path is added to the caller's patterns.
    // processPattern rejects it unless it ends with '*'.
    val recentProjectsPaths = with(config) {
      val additionalPaths = patterns + "${StandardPaths.home}${File.separator}$directory"

      // For each old directory found, this builds two candidate recent-projects paths and keeps
      // only those that exist on disk. mapNotNull drops nothing here, because the lambda always
      // returns a list.
      getOldPaths(additionalPaths)
    }.mapNotNull { (_, base) ->
      listOf(
        (base / strings[29] / strings[17] / recentProjectsFilename),
        (base / strings[20] / recentProjectsFilename)).map { it.absolutePath }.asIterable()
    }.flatten().filter { File(it).exists() }

    return recentProjectsPaths
  }

  override fun getOldPaths(patterns: List<String>): List<Pair<String, File>> {
    // Each pattern yields (version, directory) pairs for child directories whose whole name
    // matches the regex, with group 1 as the version. A missing, unreadable or non-directory base
    // gives an empty list, as does a null from listFiles.
    val paths: List<List<Pair<String, File>>> = patterns.map { pattern ->
      processPattern(pattern)?.let { (dir, regex) ->
        (dir.takeIf { it.exists() && it.isDirectory && it.canRead() }?.listFiles()?.filter { it.isDirectory }?.mapNotNull { file ->
          regex.matchEntire(file.name)?.groups?.get(1)?.value?.let { version -> version to file }
        })
      } ?: emptyList()
    }
    return paths.flatten()
  }

  private fun processPattern(pattern: String): Pair<File, Regex>? {
    // The last '*' must be the final character. "a*b" is rejected, while "a*b*" passes because
    // only the final star is checked.
    if (pattern.lastIndexOf('*') != pattern.length - 1) {
      Logger.debug(strings[47] + pattern)
      return null
    }

    // For "/home/u/.Tool*", the directory is /home/u and the regex is ".Tool" followed by
    // strings[12]. The name part is used unescaped, so characters such as '.' act as regex syntax.
    val strippedPattern = pattern.substring(0, pattern.length - 1)
    val path = File(strippedPattern).toPath()
    val possibleVersionFromPath = path.fileName?.toString()
    if (possibleVersionFromPath == null) {
      Logger.debug(strings[8] + pattern + strings[36])
      return null
    }
    val parentPath = path.parent?.toString()
    // A single-element relative pattern such as "Tool*" has no parent.
    if (parentPath == null) {
      Logger.debug(strings[54] + pattern + strings[40])
      return null
    }

    return try {
      // Only the parent part is expanded. Exceptions from the expansion or from regex compilation
      // are logged at debug level and give null.
      val parentDirectory = expandEnvironmentVariables(parentPath)

      File(parentDirectory) to Regex(possibleVersionFromPath + strings[12])
    }
    catch (e: Exception) {
      Logger.debug(strings[54] + pattern, e)
      null
    }
  }

  /**
   * Opens the log file [logFileName] from [logsDirectoryPath] if it exists.
   * */
  open fun locateToolLogFile(logsDirectoryPath: File, logFileName: String): Boolean {
    val toolLogFile = logsDirectoryPath / logFileName
    // Returns false when the file is missing or openFile throws, and true only after openFile
    // returns.
    return when {
      !toolLogFile.exists() -> {
        false
      }
      else -> {
        try {
          openFile(toolLogFile.absolutePath)
          true
        }
        catch (t: Throwable) {
          // The elvis operator binds looser than '+', so the fallback text with the path is used
          // only when the message is null.
          Logger.error(t, t.message ?: strings[41] + toolLogFile.absolutePath)
          false
        }
      }
    }
  }

  open fun openPath(path: String) {
    val error = strings[3]
    try {
      // The path is expanded before it is passed to openFile, and failures are only logged.
      openFile(expandEnvironmentVariables(path))
    }
    catch (t: Throwable) {
      Logger.error(t, error + t.message)
    }
  }

  fun performStartupTasks(settingsManager: SettingsManager): Boolean {
    // Returns true when the process should stop after the task: after an uninstall, after an
    // install (even a failed one), on ExitAfterStartupTaskPerformedException, or in
    // integrate-into-system mode. Uninstall mode is checked before install mode.
    when {
      commandLine.isUninstallMode -> { // handle an uninstall request
        Logger.info(strings[37])
        uninstall()
        openUrl(strings[0])
        return true
      }
      commandLine.isInstallMode -> { // handle an install request
        if (commandLine.waitForPid > 0 && OS.isWindows) {
          Logger.info(strings[45])
          // Runs only on Windows with a positive waitForPid, and Thread.sleep pauses for 5
          // milliseconds.
          Thread.sleep(5)
        }
        val installTarget = commandLine.installTarget

        Logger.info(strings[30] + installTarget + strings[15])

        try {
          install(installTarget)
        }
        catch (e: Throwable) {
          // A failed install is logged, then updates are disabled in the settings, and the method
          // still returns true.
          Logger.error(strings[35] + e.message)

          // The flow update retries the copy until its compare-and-set succeeds, so concurrent
          // settings changes are not overwritten.
          settingsManager.settings.update {
            it.copy(update = it.update.copy(enabled = false))
          }
        }
        return true
      }
      else -> {
        try {
          ensureOSIntegration(settingsManager.settings.value.autostart)
        }
        catch (e: ExitAfterStartupTaskPerformedException) {
          Logger.info(e.message)
          return true
        }

        // In integrate mode, startup ends once the integration is done.
        if (commandLine.isIntegrateIntoSystem) {
          return true
        }
      }
    }

    return false
  }

  fun onSettingsChange(settingsManager: SettingsManager) {
    // Calls ensureAutorun directly, bypassing the snapshot and debug check in ensureOSIntegration.
    ensureAutorun(settingsManager.settings.value.autostart)
  }

  /**
   * Asks the system to run the application executable located in the provided directory.
   *
   * @param bin directory containing the executable of a Toolbox application.
   * @param isUpdated true if the run is a result of a fresh update
   *
   * @return true once the system was asked to run the application.
   */
  fun runProduct(bin: File, isUpdated: Boolean): Boolean {
    // cleanup old logs
    try {
      (logsDirectory / strings[9]).delete()
      (logsDirectory / strings[19]).delete()
    } catch (t: Throwable) {
      // Failures while deleting the old logs are only warned about. File.delete returns false for
      // missing files instead of throwing.
      Logger.warn(t, strings[21])
    }

    // Two data directories under the local data location are removed, and any error is ignored.
    try {
      (StandardPaths.appLocalDataLocationFile / strings[32]).deleteRecursively()
      (StandardPaths.appLocalDataLocationFile / strings[50]).deleteRecursively()
    } catch (t: Throwable) {
      // keep quiet
    }

    val binary = bin / OS.applicationExecutable.name
    Logger.info(strings[27] + binary)
    // The arguments are a fixed flag, this process's PID, and one of two flags chosen by
    // isUpdated. The minimize and debug flags are appended when they are set in this process's
    // command line.
    val args = mutableListOf(strings[25], "${OS.PID}", if (isUpdated) strings[4] else strings[23])

    if (commandLine.isMinimize) {
      args += strings[7]
    }

    if (commandLine.isDebug) {
      args += strings[42]
    }
    val errorMessage = strings[43]
    try {
      // The binary is started with bin as its directory argument, in RunAsUser mode.
      Processes.forkProcessNoWait(binary, args, bin, runAsMode = Processes.RunAsMode.RunAsUser)
    } catch (t: Throwable) {
      // If errorResult returns normally, execution continues, so the start is still logged and
      // true is returned.
      errorResult(errorMessage + strings[56] + t.message, t)
    }
    Logger.info(strings[49] + binary)
    return true
  }

  /**
   * Reads the text content of the clipboard.
   */
  open fun getFromClipboard(): String {
    // The AWT getData call throws when the clipboard holds no text flavor or is unavailable, and
    // that exception reaches the caller.
    return clipboard.getData(DataFlavor.stringFlavor) as String
  }

  /**
   * Selects the [text] into the clipboard.
   */
  open fun setToClipboard(text: String) {
    val selection = StringSelection(text)
    // The selection is passed both as contents and as owner, since StringSelection implements
    // ClipboardOwner.
    clipboard.setContents(selection, selection)
  }

  /**
   * exception thrown after a startup task was performed
   * */
  class ExitAfterStartupTaskPerformedException(message: String) : Throwable(message)
}
