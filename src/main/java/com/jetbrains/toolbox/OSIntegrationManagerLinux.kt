package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import org.tinylog.kotlin.Logger

class OSIntegrationManagerLinux(
  commandLine: CommandLine,
  logFile: File,
  private val executable: String = System.getenv(strings[55]) ?: StandardPaths.getApplicationFile().absolutePath
) : OSIntegrationManagerImpl(commandLine, logFile) {

  companion object {
    private val strings: Array<String> = unpackStrings(
      59,
      "", 13, 72,
      "", 14, 30
    ) { key, text -> decodeString(key, text) }

    private val companionStrings: Array<String> = unpackStrings(
      46,
      "", 25, 11,
      "", 4, 79
    ) { key, text -> decodeCompanionString(key, text) }

    fun installDesktopFileTo(dir: File, minimized: Boolean) {
      val filename = File(dir, companionStrings[39]).absolutePath

      val executable = System.getenv(companionStrings[31]) ?: StandardPaths.getApplicationFile().absolutePath
      val exec = executable + if (minimized) companionStrings[8] else companionStrings[12]

      val workingDir = (StandardPaths.getAppLocalDataLocationFile() / companionStrings[42]).absolutePath
      val params = mutableMapOf(
        companionStrings[44] to workingDir,
        companionStrings[19] to exec,
        companionStrings[24] to companionStrings[15],
        companionStrings[9] to companionStrings[3],
        companionStrings[23] to companionStrings[35],
        companionStrings[29] to companionStrings[36],
        companionStrings[2] to companionStrings[13],
        companionStrings[17] to companionStrings[27],
        companionStrings[14] to companionStrings[32],
        companionStrings[0] to companionStrings[43]
      )

      val actions = mapOf(
        companionStrings[7] to companionStrings[45],
        companionStrings[16] to companionStrings[37],
        companionStrings[5] to companionStrings[34],
        companionStrings[41] to companionStrings[1]
      )

      OSLinksLinux.writeDesktopFile(filename, params, actions)
      Logger.info(companionStrings[38] + filename)

      Logger.info(companionStrings[22])
      try {
        val execPath = StandardPaths.findExecutable(companionStrings[25])
        if (execPath == null)
          errorResult(companionStrings[11])

        val args = listOf(
          companionStrings[28],
          companionStrings[33],
          companionStrings[10]
        )
        Processes.executeProcessAndWait(execPath, args)
      } catch (e: Throwable) {
        Logger.error(e, companionStrings[26])
      }
    }

    fun installDesktopFile() {
      val iconFile = File(OSLinksLinux.IconFilename)

      try {
        if (iconFile.exists()) {
          if (!iconFile.canWrite()) {
            iconFile.setWritable(true, true)
          }
        }
        val iconStream = javaClass.getResourceAsStream(companionStrings[40])!!
        iconStream.use { input ->
          FileOutputStream(iconFile).use { output ->
            input.copyTo(output)
          }
        }
        iconFile.setReadable(true, false)
        iconFile.setWritable(true, true)
        iconFile.setExecutable(false, false)
      } catch (e: Throwable) {
        Logger.error(e, companionStrings[21])
      }

      val filepath = StandardPaths.getApplicationsLocationFile()
      if (!filepath.exists()) {
        filepath.mkdirs()
      }

      installDesktopFileTo(filepath, false)
      OSLinksLinux.updateIconCache()
    }

    @JvmField
    val DesktopFilename: String = strings[43]

    fun runSystemExecutable(executables: List<String>, arguments: List<String> = emptyList()) {
      for (name in executables) {
        val executable: File? = StandardPaths.findExecutable(name)
        if (executable != null) {
          Processes.forkProcessNoWait(
            executable, arguments, workingDir = null,
            runAsMode = Processes.RunAsMode.RunAsUser
          )
          return
        }
      }

      val executableName = executables.first()
      Processes.forkProcessNoWait(
        File(companionStrings[6], executableName), arguments, workingDir = null,
        runAsMode = Processes.RunAsMode.RunAsUser
      )
    }

    /** Rebuilds a string table from two packed blocks; every entry after the first is prefixed by its length. */
    private fun unpackStrings(
      size: Int,
      first: String, firstLength: Int, firstKey: Int,
      second: String, secondLength: Int, secondKey: Int,
      decode: (Int, String) -> String
    ): Array<String> {
      val table = arrayOfNulls<String>(size)
      var index = 0
      for ((packed, initialLength, key) in listOf(
        Triple(first, firstLength, firstKey),
        Triple(second, secondLength, secondKey)
      )) {
        var length = initialLength
        var offset = 0
        while (true) {
          table[index++] = decode(key, packed.substring(offset, offset + length))
          offset += length
          if (offset >= packed.length) break
          length = packed[offset].code
          offset++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun decodeString(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x7c).toChar()
      for (i in chars.indices) {
        val mix = when (i % 7) {
          0 -> 3
          1 -> 37
          2 -> 48
          3 -> 37
          4 -> 3
          5 -> 22
          else -> 124
        }
        chars[i] = (chars[i].code xor (key xor mix)).toChar()
      }
      return String(chars).intern()
    }

    private fun decodeCompanionString(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x54).toChar()
      for (i in chars.indices) {
        val mix = when (i % 7) {
          0 -> 25
          1 -> 117
          2 -> 124
          3 -> 112
          4 -> 59
          5 -> 71
          else -> 84
        }
        chars[i] = (chars[i].code xor (key xor mix)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun install(installTarget: String) {
    val binDir = getBinDir()
    binDir.mkdir()
    val destPlace = if (installTarget.isNotEmpty()) {
      var timeout = 3000
      // poll while a process is still found for the target, until the timeout runs out
      while (timeout > 0 && Processes.scanProcPidCwd(listOf(installTarget))) {
        Thread.sleep(1000)
        timeout -= 500
      }
      installTarget
    } else {
      val name = StandardPaths.getApplicationFile().name
      val localExe = binDir / name
      localExe.absolutePath
    }
    Logger.info(strings[57] + destPlace)

    val ourExe = destPlace + strings[3]
    var settledSuccessfully = true
    try {
      File(this.executable).copyRecursively(File(ourExe), overwrite = true)
    } catch (e: Throwable) {
      Logger.error(strings[33] + this.executable + strings[56] + ourExe)
      settledSuccessfully = false
    }

    val destination = File(destPlace)
    if (settledSuccessfully && destination.exists()) {
      if (!destination.delete()) {
        Logger.error(strings[44] + destPlace)
        settledSuccessfully = false
      }
    }

    if (settledSuccessfully) {
      val dest = File(ourExe)
      settledSuccessfully = dest.renameTo(destination)
      if (!settledSuccessfully) Logger.error(strings[8] + ourExe + strings[38] + destPlace)
    }

    destination.setExecutable(true)

    runProduct(getBinDir(), settledSuccessfully)
    if (!settledSuccessfully) {
      errorResult(strings[7])
    }
  }

  override fun uninstall() {
    val desktopFile = StandardPaths.getApplicationsLocationFile() / DesktopFilename
    ensureAutorun(false)

    desktopFile.delete()
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    if (!commandLine.isUpdateFailed && !Build.isSNAPSHOT) {
      /* if the running executable is located outside our app bin dir then we re-install */
      if (!executable.startsWith(getBinDir().absolutePath)) {
        Logger.info(strings[45])
        install(commandLine.installTarget)
        throw ExitAfterStartupTaskPerformedException(strings[14])
      } else {
        installDesktopFile()
      }
      super.ensureOSIntegration(runOnStartup)
    }
  }

  private fun getBinDir(): File {
    val appLocalDataLocationFile = StandardPaths.getAppLocalDataLocationFile()
    val binDir = appLocalDataLocationFile / strings[13]
    return try {
      binDir.toPath().toRealPath().toFile().also {
        Logger.info(strings[40] + it)
      }
    } catch (e: Throwable) {
      Logger.info(strings[58] + e.message)
      binDir
    }
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (Build.isSNAPSHOT) return

    if (enabled) {
      val linuxAutoStartDir = StandardPaths.getConfigLocationFile() / strings[27]
      if (!linuxAutoStartDir.exists()) linuxAutoStartDir.mkdir()
      installDesktopFileTo(linuxAutoStartDir, true)
    } else {
      val autorunDesktopFile =
        StandardPaths.getConfigLocationFile() / strings[11] / strings[39]
      autorunDesktopFile.delete()
    }
  }

  override fun openFile(filename: String) {
    StandardPaths.findExecutable(strings[5])?.let { executable ->
      Processes.forkProcessNoWait(executable, listOf(filename), null, runAsMode = Processes.RunAsMode.RunAsUser)

    } ?: run {
      StandardPaths.findExecutable(strings[10])?.let { executable ->
        Processes.forkProcessNoWait(
          executable,
          listOf(File(filename).parent),
          null,
          runAsMode = Processes.RunAsMode.RunAsUser
        )
      }
    }
  }

  override fun openUrl(url: String) {
    if (tryRunSystemExecutable(strings[50], arrayOf(url))) return

    if (OS.xdgCurrentDesktop.contains(strings[41], true)) {
      if (tryRunSystemExecutable(strings[17], arrayOf(url))) return
    }

    Logger.info(strings[49] + url + strings[42])
    super.openUrl(url)
  }

  fun getFileManagerName(): String {
    return StandardPaths.findExecutable(strings[28])?.let {
      if (it.isFile && it.exists())
        strings[15]
      else
        strings[47]
    } ?: strings[47]
  }

  override fun createActivationHandler(
    channelSettings: ChannelSettingsManagerBase,
    settingsManager: SettingsManager
  ): OSLinksLinux {
    return OSLinksLinux(StandardPaths.getApplicationsLocationFile().path, channelSettings)
  }

  /**
   * Opens the proxy settings tool matching the current desktop environment.
   */
  fun openSystemProxySettings() {
    val desktop = System.getenv(strings[54])

    if (desktop.startsWith(strings[48])) {
      runSystemExecutable(listOf(strings[4]), listOf(strings[16]))
      return
    }
    if (desktop.contains(strings[30], true)) {
      runSystemExecutable(listOf(strings[53], strings[35]), listOf(strings[23]))
      return
    }
    when (desktop) {
      strings[1] -> runSystemExecutable(listOf(strings[20]), listOf(strings[23]))
      strings[6] -> runSystemExecutable(listOf(strings[2], strings[36]), listOf(strings[21]))
      strings[18] -> runSystemExecutable(listOf(strings[29]))
      else -> Logger.warn(strings[26] + desktop)
    }
  }
}
