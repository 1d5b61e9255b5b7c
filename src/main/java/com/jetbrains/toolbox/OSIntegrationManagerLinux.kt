/*
 * Installs and integrates the application on Linux: it copies the running executable into a bin
 * directory under the app's local data location, writes desktop entries for the applications menu
 * and for autostart, and opens files, URLs and proxy settings through system executables.
 * ensureOSIntegration drives the flow. When the running executable lies outside the bin directory,
 * it calls install and then throws an exit exception. Otherwise it refreshes the menu entry and
 * defers to the superclass. The strings used are looked up by index in two tables, built once in
 * the companion from packed blocks.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import org.tinylog.kotlin.Logger

/**
 * executable defaults to an environment variable named by a table entry, else the application
 * file's absolute path. install copies from this path, and ensureOSIntegration compares it with
 * the bin directory.
 */
class OSIntegrationManagerLinux(
  commandLine: CommandLine,
  logFile: File,
  private val executable: String = System.getenv(strings[55]) ?: StandardPaths.getApplicationFile().absolutePath
) : OSIntegrationManagerImpl(commandLine, logFile) {

  companion object {
    /**
     * size must match the total number of entries the two blocks yield, since unpackStrings fills
     * slots in order across both blocks.
     */
    private val strings: Array<String> = unpackStrings(
      59,
      "\u001A\u0004\u0013+;(\u0017&\u000C\u000C\u0008f0Q?\u001A\u0017\u001F sD9\u0002\u0008\u00089*].\u001E\u0004e\u0003\u001D\u001A\u0014,\u0003\u0017\u0000.sW\$\u0003\u000C\u001F\$2\u0019(\u0008\u0016\u0019.,\u00083\u0009\u001F@\$.Q%\u0004\u0006,,(\u001A\u0008\u000C\u0016\u0003\$*\u0014\"\u0003\u000B\u0019*2Xk\u0019\u0010\u0008k.F\$\u000A\u000A\u000C&\u000E\u0008\u000C\u0016\u0003\$*\u00149\u0008\u0016\u000C&;\u0014\u0001\u001A\u0008%\u000C\u000D\u0019\"2A8\u0009*\u0018\u000C\u00028*U9\u0019\u0001\u001A\u0003)\u0004\u0016C\u0002\u0003\u000B\u0019*2X.\u0009X\u0004%*[k\u0019\u0010\u0008k<]%M\u001C\u00049;W?\u0002\u000A\u0014p~@#\u0008X\u0004%-@*\u0001\u0014\u0008/~W\$\u001D\u0001M8*U9\u0019\u000BM\"0G?\u0008\u0019\u0009\u0005\u000D\u0004\u0014\u00088\u0007%\u0008\u000C\u001A\$,_\u0009 \u0009\u001D@\$.Q%X\u0005\u001E\u0003\u0011\u00192\u0001\u001A\u00163\u000B\u001B\u0008\u007FsG.\u0019\u000C\u0004%9Gf\u0000\u0019\u0003*9Q9\u0007%\u0008\u000C\u001A\$,_\u0001\u001A\u0005;\u001F\u0017\u00152\u0001\u001A\u0001\u001A0\u0005\u0002X\u001D91L2M\u000B\u0008?*]%\u000A\u000BM?1['M\u0011\u001Ek5Z\$\u001A\u0016M-1Fk\u0019\u0010\u0008k:Q8\u0006\u000C\u0002;~\u0009*\u0018\u000C\u00028*U9\u0019\u0008%\u000C\u000D\u0019\"2A8\u0014>\u0003\u0011\u00192sW\$\u0003\u000C\u001F\$2\u0019(\u0008\u0016\u0019.,\u0003\u0000)=\u0001\u001A\u0001\u001A\u000C\u0008\u000C\u0016\u0003\$*\u0014(\u0002\u0008\u0014k\u0001\u001A\u000F8\u0014\u000B\u0019.3G.\u0019\u000C\u0004%9G~\u0013&\u000C\u000C\u0008f=[%\u0019\u000A\u0002'sW.\u0003\u000C\u00089\u0001\u001A\u0004k\u0019\u0017M\u0013\"\u0009\u001D@&?Z*\u000A\u001D\u001Fe:Q8\u0006\u000C\u0002;\u0013\u001F\u0005\u001DM)7Zk\u0009\u0011\u001F.=@\$\u001F\u0001Wk\u0003\u0000)=\u0012qM\u000C\u001F27Z,M\u0019M),[<\u001E\u001D\u001F\u0013\"\u0009\u001D@&?Z*\u000A\u001D\u001Fe:Q8\u0006\u000C\u0002;\u000F\u0008\u000C\u0016\u0003\$*\u00149\u0008\u0008\u0001*=Qk?\u001F\u0005\u001DM;,[,\u001F\u0019\u0000k,A%\u001EX\u0002>*G\"\u0009\u001DM\"*Gk\u000F\u0011\u0003k:]9\u0008\u001B\u0019\$,MpM\u0011\u00038*U'\u0001\u0011\u0003,~]?M\u000C\u0005.,Q\u0001\u001A\u000C\u000D\u0004\u0014\u0008k\u0013U%\u000C\u001F\u00089\u0005\u000C#7 \u000E\u0016\u0005\u0002X\u0009.-_?\u0002\u0008M\$.Q%\u0008\u000AM-1Fk\u00083\u0009\u001F@\$.Q%\u0001\u001A\u0001\u001A\u000E8\u0014\u000B\u0019.3G.\u0019\u000C\u0004%9G\u0013\u0013)?2\u0008\u000Bf\u0019(69\u0014\u001Aq\u0018&,\"\u001B\u0008\u000A=(\$\u0006\u001Fs\u000E\u0004k\u0019\u0017M\u0010\u0002\u0003\u000B\u0019*2X\"\u0003\u001FM\"0@\$M", 1, 72,
      "^Z@Ur|Bo^]Tq~\u0007=OF^=j\u000Bs\u001BJRom\u0001iT\\B'(", 34, 30
    ) { key, text -> decodeString(key, text) }

    /**
     * Uses its own decoder with different mixing constants, so its blocks only read correctly
     * through decodeCompanionString.
     */
    private val companionStrings: Array<String> = unpackStrings(
      46,
      "_\u0017\u001A\u001Ed5/w\u000B?S\u001E\u0015D)8`\u001F\u0003\u001E\u0008F\u001B\u0005\u0016Y\">~\u000BS\u000E\u0007\u0017Y/>f\u0017\u0018\u0015\u0001k\u000BE\u0017\u0019\u001F_;\u007F\u007F\u0011\u0013\u001E\u0008=\u000B\u0004\u0009\u001F.6|\u000E]\u000E\u0012\u0015\u0010!6|\u0017\u001A\u0012J);\u000B2SZ\u0016Y\"6\u007F\u0017\u000D\u001E\u0004F\u0007\u0007\u001E\u001AjS\u0004\u0018X)2wS\u001F\u001A^(3w\u000CX\u0011U8=`\u001F\u001E\u0015C[j\u001A\u0010V]%2w^\u001E\u0008\u0010\"0f^\u001E\u0015C8>~\u0012\u0012\u001F\u0010d\u001Bw\u001C\u001E\u001A^v\u007Fj\u001A\u0010VE86~\u000D^@\u001087w^\u001D\u001ED.-s\u0017\u0019\u0008\u000Al\u000A@2W\u0013Q\";~\u001B\u0005[Y?\u007F|\u0011\u0003[B)8{\u000D\u0003\u001EB);\u00032[\u0002\u0005t\u001F\u001B\u0008U\u000EA\u000A\u0016\u0009D9/E34\u0017Q?,\u0003#PG\u0009V\u001B\u0015\u000EWl3}\u0019\u000AQ\u001F\u0003\u001EW#-{\u001B\u0004\u0001k\u0004W\u0006\u0012\u0018\u0001k\u0015Q\u001F\u0019\u0015_8\u007Fe\u000C\u001E\u000FUl+z\u001BW\u0012S#1&@\u001B\u0010\u0012C8:`\u0017\u0019\u001C\u001087w^\u001D\u001ED.-s\u0017\u0019\u0008\u000Al\u000A@2W\u0013Q\";~\u001B\u0005\u0004\\\u001F\u001A\u001E\u0007D\u001B\u0005\u0008Y#1\u0008j\u001A\u0010V]%2w*Q\u001F\u0019\u0015_8\u007F`\u001B\u0010\u0012C8:`^\u0003\u0013Ul5w\u000A\u0015\u0009Q%1aDW.b\u0000\u007Fz\u001F\u0019\u001F\\)-\u000CV\u001B\u0001\u001E\\#/\u007F\u001B\u0019\u000F\u000B\u0007v\u001B\u0011\u001AE +\u0004[\u001D\u0018\u0015\u0001k\u0008S.'2}\u000D\u0018W\u000B{\u001A\u0012V]-1s\u0019\u0012\u0009\u0013{\u001A\u0012V]-1s\u0019\u0012\u0009\u001E(:a\u0015\u0003\u0014@\u000D?S\u0000\u0012^(0eS\u001A\u0014T)\u000B[:2[}-1s\u0019\u0012\u0009\u000B{\u001A\u0012V]-1s\u0019\u0012\u0009\u0007?S\u0013\u001ER98\u0018E\u000C\u0018\u000FUl+z\u001BW\u001FU?4f\u0011\u0007[U\"+`\u0007W\u0013{\u001A\u0012V]-1s\u0019\u0012\u0009\u001E(:a\u0015\u0003\u0014@\u000C=\u000A\u0018\u0014\\.0jP\u0004\u000DW\u001A[\u0010\u0003\u001EW>>f\u001BW\u0012^802\u000A\u001F\u001E\u0010(:a\u0015\u0003\u0014@\u0003p\u0017\u0019\u001BjS\u0004\u0018X)2wS\u001F\u001A^(3w\u000CX\u0011U8=`\u001F\u001E\u0015Cw\u0004B\u001F\u0003\u0013", 8, 11,
      "{\u0017^V\u001Aav?@V", 10, 79
    ) { key, text -> decodeCompanionString(key, text) }

    /**
     * Writes a desktop entry into dir, then runs an external tool with three fixed arguments and
     * waits for it. A failure while writing the entry propagates to the caller, while any failure
     * of the tool step is only logged.
     */
    fun installDesktopFileTo(dir: File, minimized: Boolean) {
      val filename = File(dir, companionStrings[39]).absolutePath

      // The companion has no instance, so it repeats the environment-or-application-file lookup
      // instead of using the constructor's executable.
      val executable = System.getenv(companionStrings[31]) ?: StandardPaths.getApplicationFile().absolutePath
      // minimized picks which suffix is appended to the command line; ensureAutorun passes true
      // and installDesktopFile passes false.
      val exec = executable + if (minimized) companionStrings[8] else companionStrings[12]

      val workingDir = (StandardPaths.getAppLocalDataLocationFile() / companionStrings[42]).absolutePath
      // Key/value pairs handed to writeDesktopFile together with the actions map below.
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
      // Catching Throwable keeps a failing tool from undoing the entry already written above.
      try {
        val execPath = StandardPaths.findExecutable(companionStrings[25])
        // errorResult runs when the tool is not found; anything it throws is caught and logged
        // below.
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

    /**
     * Copies the bundled icon to OSLinksLinux.iconFilename, then writes the non-minimized menu
     * entry and refreshes the icon cache. An icon failure is logged and does not stop the menu
     * entry from being written.
     */
    fun installDesktopFile() {
      val iconFile = File(OSLinksLinux.iconFilename)

      try {
        // An existing read-only icon would make the FileOutputStream below fail, so owner write
        // access is restored first.
        if (iconFile.exists()) {
          if (!iconFile.canWrite()) {
            iconFile.setWritable(true, true)
          }
        }
        // A missing resource makes !! throw, which the catch below logs.
        val iconStream = javaClass.getResourceAsStream(companionStrings[40])!!
        iconStream.use { input ->
          FileOutputStream(iconFile).use { output ->
            input.copyTo(output)
          }
        }
        // Readable by everyone, writable only by the owner, executable by nobody.
        iconFile.setReadable(true, false)
        iconFile.setWritable(true, true)
        iconFile.setExecutable(false, false)
      } catch (e: Throwable) {
        Logger.error(e, companionStrings[21])
      }

      // The applications directory may not exist yet, and writing the entry into it needs it
      // present.
      val applicationsDir = StandardPaths.getApplicationsLocationFile()
      if (!applicationsDir.exists()) {
        applicationsDir.mkdirs()
      }

      installDesktopFileTo(applicationsDir, false)
      OSLinksLinux.updateIconCache()
    }

    /**
     * Companion properties initialize in declaration order, so this must stay below strings or it
     * would read an unset table.
     */
    @JvmField
    val DesktopFilename: String = strings[43]

    /**
     * Launches the first name that findExecutable resolves, without waiting. If none resolves, the
     * first name is launched from a fixed directory taken from the table, so executables must not
     * be empty or first() throws.
     */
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
      // Filled front to back across both blocks; index carries over from the first block into the
      // second.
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
          // The prefix is a char code, so an entry can be at most 65535 characters long.
          length = packed[offset].code
          offset++
        }
      }
      // Safe to cast only when every slot was filled, which depends on size matching the blocks.
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun decodeString(key: Int, text: String): String {
      val chars = text.toCharArray()
      // A one-character string gets an extra XOR with 0x7c before the common loop.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x7c).toChar()
      for (i in chars.indices) {
        // The mask cycles every 7 characters, so position 7 reuses position 0's value.
        val mix = when (i % 7) {
          0 -> 3
          1 -> 37
          2 -> 48
          3 -> 37
          4 -> 3
          5 -> 22
          else -> 124
        }
        // Example: key 1 at position 0 gives 1 xor 3 = 2, so that char's code is XORed with 2.
        chars[i] = (chars[i].code xor (key xor mix)).toChar()
      }
      // intern returns the canonical pooled instance, so equal entries share one String.
      return String(chars).intern()
    }

    private fun decodeCompanionString(key: Int, text: String): String {
      val chars = text.toCharArray()
      // Same scheme as decodeString, with 0x54 for one-character strings and different cycle
      // constants.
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

  /**
   * Copies the executable next to the destination under a suffixed name, deletes the destination,
   * and renames the copy onto it. Each step runs only if the ones before it succeeded, and the
   * outcome is passed to runProduct.
   */
  override fun install(installTarget: String) {
    val binDir = getBinDir()
    binDir.mkdir()
    val destPlace = if (installTarget.isNotEmpty()) {
      // A timeout of 3000 with 1000 ms sleeps allows at most three waits before installing anyway.
      var timeout = 3000
      // poll while a process is still found for the target, until the timeout runs out
      while (timeout > 0 && Processes.scanProcPidCwd(listOf(installTarget))) {
        Thread.sleep(1000)
        timeout -= 1000
      }
      installTarget
    } else {
      // Without a target, the destination is the bin directory plus the application file's own
      // name.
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
    // The old file is removed first so the rename has a free target.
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

    // Runs whatever the outcome, so a destination left in place stays executable.
    destination.setExecutable(true)

    // runProduct is called before the failure is reported and is told whether the swap succeeded.
    runProduct(getBinDir(), settledSuccessfully)
    if (!settledSuccessfully) {
      errorResult(strings[7])
    }
  }

  /**
   * Disables autostart first, then removes the menu entry. delete's result is ignored, so a
   * missing file is not an error.
   */
  override fun uninstall() {
    val desktopFile = StandardPaths.getApplicationsLocationFile() / DesktopFilename
    ensureAutorun(false)

    desktopFile.delete()
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    // Skipped entirely for failed updates and snapshot builds, including the superclass step.
    if (!commandLine.isUpdateFailed && !Build.isSNAPSHOT) {
      /* if the running executable is located outside our app bin dir then we re-install */
      if (!executable.startsWith(getBinDir().absolutePath)) {
        Logger.info(strings[45])
        install(commandLine.installTarget)
        // Throwing ends startup right after installing, so super.ensureOSIntegration is not
        // reached on this branch.
        throw ExitAfterStartupTaskPerformedException(strings[14])
      } else {
        installDesktopFile()
      }
      super.ensureOSIntegration(runOnStartup)
    }
  }

  /**
   * toRealPath resolves symlinks so the prefix check in ensureOSIntegration compares real paths.
   * It fails when the directory does not exist, in which case the unresolved path is logged and
   * returned.
   */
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

  /**
   * Snapshot builds never touch autostart.
   */
  override fun ensureAutorun(enabled: Boolean) {
    if (Build.isSNAPSHOT) return

    if (enabled) {
      val linuxAutoStartDir = StandardPaths.getConfigLocationFile() / strings[27]
      // mkdir creates only the last directory level, so the config location must already exist.
      if (!linuxAutoStartDir.exists()) linuxAutoStartDir.mkdir()
      installDesktopFileTo(linuxAutoStartDir, true)
    } else {
      // Removal deletes a fixed path built from table entries, and a missing file is ignored.
      val autorunDesktopFile =
        StandardPaths.getConfigLocationFile() / strings[11] / strings[39]
      autorunDesktopFile.delete()
    }
  }

  /**
   * The first tool is given the file itself. If it is absent, the second tool gets the file's
   * parent directory, and if neither is found nothing happens.
   */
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
    // tryRunSystemExecutable reports whether it launched, which lets each candidate fall through
    // to the next.
    if (tryRunSystemExecutable(strings[50], url)) return

    // The desktop match is case-insensitive, and only a matching desktop tries the second
    // candidate.
    if (OS.xdgCurrentDesktop.contains(strings[41], true)) {
      if (tryRunSystemExecutable(strings[17], url)) return
    }

    Logger.info(strings[49] + url + strings[42])
    super.openUrl(url)
  }

  override val fileManagerName: String
    get() = StandardPaths.findExecutable(strings[28])?.let {
      if (it.isFile && it.exists())
        strings[15]
      else
        strings[47]
    } ?: strings[47]

  override fun createActivationHandler(
    channelSettings: ChannelSettingsManagerBase,
    settingsManager: SettingsManager
  ): OSLinksLinux {
    // The handler is rooted at the applications directory path, the same directory where the menu
    // entry is written.
    return OSLinksLinux(StandardPaths.getApplicationsLocationFile().path, channelSettings)
  }

  /**
   * Opens the proxy settings tool matching the current desktop environment.
   */
  override fun openSystemProxySettings() {
    // A missing variable becomes an empty string, so the checks below never see null.
    val desktop = System.getenv(strings[54]) ?: ""

    // Tests run in order (prefix, then case-insensitive substring, then exact values), and the
    // first match wins.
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
