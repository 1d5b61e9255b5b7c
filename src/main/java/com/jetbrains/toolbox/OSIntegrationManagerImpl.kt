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

  private val clipboard: Clipboard by lazy { Toolkit.getDefaultToolkit().systemClipboard }

  abstract fun install(installTarget: String)
  abstract fun uninstall()
  open fun ensureOSIntegration(runOnStartup: Boolean) {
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
    openUrl(filename)
  }

  /**
   * Open (an external log viewer) with the [eventLogPath].
   */
  override fun openEventLog(eventLogPath: String) {
    openPath(eventLogPath)
  }

  /**
   * Redirect the URL request (hotlink) to the system.
   * */
  override fun openUrl(url: String) {
    val browsers = arrayOf(strings[39], strings[22], strings[14])
    val foundInPath = browsers.any { tryRunSystemExecutable(it, url) }
    if (!foundInPath) {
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
      openFile(logFile.absolutePath)
    }
    catch (t: Throwable) {
      Logger.error(t, error + t.message)
    }
  }

  companion object {
    // string table of this class, decoded once on initialization
    private val strings: Array<String> = decodeStrings(
      listOf(Triple("", 48, 43), Triple("", 8, 118)),
      intArrayOf(21, 16, 21, 123, 49, 51, 28),
      0x1c)

    // string table of the companion, decoded once on initialization
    private val companionStrings: Array<String> = decodeStrings(
      listOf(Triple("", 11, 42), Triple("", 4, 6)),
      intArrayOf(54, 37, 24, 10, 105, 51, 27),
      0x1b)

    /**
     * Decodes length-prefixed chunks of every segment (data, length of the first chunk, segment key)
     * by xoring each character with the segment key and a position dependent key.
     */
    private fun decodeStrings(segments: List<Triple<String, Int, Int>>, positionKeys: IntArray, singleCharKey: Int): Array<String> {
      val result = ArrayList<String>()
      for ((data, firstLength, segmentKey) in segments) {
        var length = firstLength
        var position = 0
        while (true) {
          val chars = data.substring(position, position + length).toCharArray()
          if (chars.size < 2) {
            chars[0] = (chars[0].code xor singleCharKey).toChar()
          }
          for (index in chars.indices) {
            chars[index] = (chars[index].code xor (segmentKey xor positionKeys[index % 7])).toChar()
          }
          result += String(chars).intern()
          position += length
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
    val recentProjectsPaths = with(config) {
      var getFileConsumer = directory
      val additionalPaths = patterns + "${StandardPaths.home}${File.separator}$getFileConsumer"

      getOldPaths(additionalPaths)
    }.mapNotNull { (_, base) ->
      listOf(
        (base / strings[29] / strings[17] / recentProjectsFilename),
        (base / strings[20] / recentProjectsFilename)).map { it.absolutePath }.asIterable()
    }.flatten().filter { File(it).exists() }

    return recentProjectsPaths
  }

  override fun getOldPaths(patterns: List<String>): List<Pair<String, File>> {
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
    if (pattern.lastIndexOf('*') != pattern.length - 1) {
      Logger.debug(strings[47] + pattern)
      return null
    }

    val strippedPattern = pattern.substring(0, pattern.length - 1)
    val path = File(strippedPattern).toPath()
    val possibleVersionFromPath = path.fileName?.toString()
    if (possibleVersionFromPath == null) {
      Logger.debug(strings[8] + pattern + strings[36])
      return null
    }
    val parentPath = path.parent?.toString()
    if (parentPath == null) {
      Logger.debug(strings[54] + pattern + strings[40])
      return null
    }

    return try {
      val parentDirectory = expandEnvironmentVariables(parentPath)

      val versionPattern = if (possibleVersionFromPath.startsWith("")) ("" + possibleVersionFromPath) else possibleVersionFromPath
      File(parentDirectory) to Regex(versionPattern + strings[12])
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
    val potentialToolboxLog = logsDirectoryPath / logFileName
    return when {
      !potentialToolboxLog.exists() -> {
        false
      }
      else -> {
        try {
          openFile(potentialToolboxLog.absolutePath)
          true
        }
        catch (t: Throwable) {
          Logger.error(t, t.message ?: strings[41] + potentialToolboxLog.absolutePath)
          false
        }
      }
    }
  }

  open fun openPath(path: String) {
    val error = strings[3]
    try {
      openFile(expandEnvironmentVariables(path))
    }
    catch (t: Throwable) {
      Logger.error(t, error + t.message)
    }
  }

  fun performStartupTasks(settingsManager: SettingsManager): Boolean {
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
          Thread.sleep(5)
        }
        val installTarget = commandLine.installTarget

        Logger.info(strings[30] + installTarget + strings[15])

        try {
          install(installTarget)
        }
        catch (e: Throwable) {
          val message = e.message
          Logger.error(strings[35] + message)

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

        if (commandLine.isIntegrateIntoSystem) {
          return true
        }
      }
    }

    return false
  }

  fun onSettingsChange(settingsManager: SettingsManager) {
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
      Logger.warn(t, strings[21])
    }

    try {
      (StandardPaths.appLocalDataLocationFile / strings[32]).deleteRecursively()
      (StandardPaths.appLocalDataLocationFile / strings[50]).deleteRecursively()
    } catch (t: Throwable) {
      // keep quiet
    }

    val binary = bin / OS.applicationExecutable.name
    Logger.info(strings[27] + binary)
    val args = mutableListOf(strings[25], "${OS.PID}", if (isUpdated) strings[4] else strings[23])

    if (commandLine.isMinimize) {
      args += strings[7]
    }

    if (commandLine.isDebug) {
      args += strings[42]
    }
    val errorMessage = strings[43]
    try {
      Processes.forkProcessNoWait(binary, args, bin, runAsMode = Processes.RunAsMode.RunAsUser)
    } catch (t: Throwable) {
      errorResult(errorMessage + strings[56] + t.message, t)
    }
    Logger.info(strings[49] + binary)
    return true
  }

  /**
   * Reads the text content of the clipboard.
   */
  open fun getFromClipboard(): String {
    return clipboard.getData(DataFlavor.stringFlavor) as String
  }

  /**
   * Selects the [text] into the clipboard.
   */
  open fun setToClipboard(text: String) {
    val selection = StringSelection(text)
    clipboard.setContents(selection, selection)
  }

  /**
   * exception thrown after a startup task was performed
   * */
  class ExitAfterStartupTaskPerformedException(message: String) : Throwable(message)
}
