/*
 * Maintains link bundles in a target directory that stand in for installed macOS applications,
 * driven by install, change, refresh and uninstall callbacks from the OSLinks base class. Each
 * link is built in a temporary directory from a template bundle, given the real application's icon
 * and a patched property list, and then placed at the helper path returned by storeItemHelperPath.
 * Refresh compares the stored helper path with the one derived from the current link name and
 * rebuilds the link when the name changed or the file is gone. All log texts, tool paths and
 * arguments come from two masked string tables decoded once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import java.io.File
import java.io.FilenameFilter
import org.tinylog.kotlin.Logger

class OSLinksMacApp(
  private val targetDir: File,
  channelSettings: ChannelSettingsManagerBase,
  private val settingsManager: SettingsManager,
) : OSLinks(channelSettings) {

  init {
    Logger.debug(STRINGS[31] + targetDir)
    // Any failure while listing or deleting is only logged, so construction never fails because of
    // cleanup.
    try {
      // drop matching entries in the target directory that are plain files
      val staleEntries = targetDir.listFiles(FilenameFilter { dir, name -> isAppEntry(dir, name) }) ?: arrayOf()
      for (file in staleEntries) {
        // Only plain files are removed; matching entries that are directories stay in place.
        if (file.isFile) {
          removeFileOrDir(file)
        }
      }
    } catch (e: Throwable) {
      Logger.error(e)
    }
  }

  override suspend fun onApplicationInstalled(appInfo: LocalFeedItem, progressListener: ActionProgress) {
    createLinkApp(appInfo, settingsManager.settings.value.tools.restartDockWhenUpdated)
  }

  override suspend fun onApplicationChanged(appInfo: LocalFeedItem, prevInfo: LocalFeedItem, progressListener: ActionProgress) {
    createLinkApp(appInfo, settingsManager.settings.value.tools.restartDockWhenUpdated)
  }

  override suspend fun onApplicationRemoved(appInfo: LocalFeedItem) {
  }

  /**
   * Removal of the link happens on uninstall only, since onApplicationRemoved above does nothing.
   */
  override suspend fun onApplicationUninstalled(appInfo: LocalFeedItem) {
    removeLinkApp(appInfo)
  }

  override suspend fun onApplicationRefresh(appInfo: LocalFeedItem, progressListener: ActionProgress?) {
    val oldDestination = retrieveItemHelperPath(appInfo)
    val newDestination = getItemHelperPathImpl(appInfo, getItemLinkName(appInfo))
    // if name of update item is changed, remove the link with old name
    if (oldDestination != newDestination) {
      Logger.info(STRINGS[39] + oldDestination + STRINGS[45] + newDestination)
      removeFileOrDir(File(oldDestination))
    }
    // recreate the link if it does not exist or the name has changed
    val isDesktopFileHealthy = File(oldDestination).exists() && oldDestination == newDestination
    if (isDesktopFileHealthy) {
      // nothing to do
    } else {
      // create new link
      val restartDock = settingsManager.settings.value.tools.restartDockWhenUpdated
      createLinkApp(appInfo, restartDock)
    }
  }

  override val name: String
    get() = STRINGS[33]

  override fun getItemLinkName(appInfo: LocalFeedItem): String {
    val customDesktopName = replaceRestrictedCharsAndTruncate(getCustomName(appInfo))
    val remoteFeedItem = appInfo.feedItem
    val linkName = remoteFeedItem.presentableFullName
    // A non-empty custom name always wins, and the channel matching STRINGS[55] gets the bare full
    // name. Every other channel gets the full name, a space and the quality enum name, so two
    // qualities of one product do not share a link name.
    return when {
      customDesktopName.isNotEmpty() -> customDesktopName
      appInfo.channelId == STRINGS[55] -> linkName
      else -> "$linkName ${remoteFeedItem.quality.name}"
    }
  }

  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    // Every link lives directly in targetDir as the base name plus the fixed suffix STRINGS[3].
    return (targetDir / (baseName + STRINGS[3])).absolutePath
  }

  private fun createLinkApp(appInfo: LocalFeedItem, restartDock: Boolean) {
    // Only macOS with Dmg or Zip packages gets a link; other cases return quietly after a debug
    // log.
    if (!OS.isMac) {
      Logger.debug(STRINGS[58])
      return
    }
    if ((appInfo.feedItem.`package`.type != ApplicationPackageType.Dmg) && (appInfo.feedItem.`package`.type != ApplicationPackageType.Zip)) {
      Logger.debug(STRINGS[27])
      return
    }
    val installDir = appInfo.installDir
    val matchingApps = File(installDir).listFiles(FilenameFilter { dir, name -> isAppDirectory(dir, name) }) ?: arrayOf()
    // The install directory must hold exactly one entry that passes isAppDirectory; zero or
    // several entries are reported through errorResult together with the list that was found.
    if (matchingApps.size != 1) {
      val listOfMatching = matchingApps.joinToString(separator = STRINGS[60])
      Logger.debug(STRINGS[41] + listOfMatching + STRINGS[8] + installDir)
      errorResult(STRINGS[9] + installDir)
    }
    val targetLocation = matchingApps[0]
    if (!targetDir.exists() && !targetDir.mkdirs()) {
      errorResult(STRINGS[1] + targetDir)
    }
    // The helper path is stored before the bundle is built, so later refresh and uninstall calls
    // can find it through retrieveItemHelperPath.
    val destFileLocation = storeItemHelperPath(appInfo)
    Logger.debug(STRINGS[44] + targetLocation)
    Logger.debug(STRINGS[5] + destFileLocation)
    val tmpdir = createTempDir()
    val outputDirFile = tmpdir / STRINGS[42]
    val customDesktopName = replaceRestrictedCharsAndTruncate(getCustomName(appInfo))
    // The bundle's display name uses the same custom-name rule as getItemLinkName, but falls back
    // to the name with its version.
    val appName = if (customDesktopName.isNotEmpty()) {
      customDesktopName
    } else {
      appInfo.feedItem.presentableFullNameAndVersion
    }
    val resource = StandardPaths.getApplicationDir() / STRINGS[28] / STRINGS[48]
    if (!resource.isDirectory) {
      errorResult(STRINGS[24] + resource.absolutePath)
    }
    val templateDescription = STRINGS[6] + appName + STRINGS[4]
    // build the bundle from the template in a temporary directory
    try {
      // An external process builds the bundle from the template into the temporary directory, and
      // any failure becomes an errorResult that carries the process message.
      Processes.executeProcessAndWait(File(STRINGS[23]), listOf(STRINGS[49], resource.absolutePath, outputDirFile.absolutePath))
    } catch (err: Throwable) {
      errorResult(templateDescription + STRINGS[17] + err.message, err)
    }

    // This second process runs without a try block, so a failure here propagates to the caller.
    Processes.executeProcessAndWait(File(STRINGS[29]), listOf(STRINGS[30], outputDirFile.toString() + STRINGS[12]))

    (outputDirFile / STRINGS[0]).mkdirs()

    val plistExistingContent = PlistHelper.readPlist(targetLocation)

    // copy over the icons
    val srcIcoFile = File(plistExistingContent.iconFilePath)
    val targetIcon = outputDirFile / STRINGS[35]
    // The template's icon is deleted first, so a missing or failed source icon leaves no icon
    // rather than the template's own.
    if (targetIcon.exists()) {
      targetIcon.delete()
    }
    if (!srcIcoFile.isFile) {
      Logger.error(STRINGS[46] + plistExistingContent.iconFilePath)
      // Continue, so we have cleared out the old icon
    } else {
      try {
        srcIcoFile.copyTo(targetIcon, overwrite = true)
      } catch (err: Throwable) {
        Logger.error(STRINGS[25] + plistExistingContent.iconFilePath + STRINGS[20] + targetIcon)
      }
    }

    // Every match of the STRINGS[21] pattern is removed from the versioned name, and the rest
    // forms the suffix of the entry-point value.
    val shortAppName = Regex(STRINGS[21]).replace(appInfo.feedItem.presentableFullNameAndVersion, "")
    val entryPointScript = STRINGS[26] + shortAppName

    // update the Plist file with proper entry point
    val plistPatchParams = PlistHelper.PListUpdate(
      appName,
      entryPointScript,
      appInfo.feedItem.version,
      File(plistExistingContent.targetLocation).canonicalPath,
      STRINGS[53],
    )
    Logger.info(STRINGS[22] + plistPatchParams.targetLocation + STRINGS[50] + plistPatchParams.iconFilePath)
    PlistHelper.patchPlist(outputDirFile, plistPatchParams)

    // Remove the old link app
    if (File(destFileLocation).exists() && !removeFileOrDir(File(destFileLocation))) {
      Logger.error(STRINGS[43] + destFileLocation)
    }

    val applicationDescription = STRINGS[16] + destFileLocation + STRINGS[62] + targetLocation
    try {
      // The finished bundle is copied from the temporary directory to the destination by an
      // external tool.
      Processes.executeProcessAndWait(File(STRINGS[38]), listOf(outputDirFile.canonicalPath, destFileLocation))
    } catch (err: Throwable) {
      errorResult(applicationDescription + STRINGS[17] + err.message, err)
    }

    // The Dock is restarted only when the native call reports that it changed a docked path and
    // the restartDock setting is on; a failing restart is logged and not thrown.
    if (NativeInteropMacOs.updateDockedAppPathMac(appInfo.channel.channelDirectory.absolutePath, appInfo.applicationDir.absolutePath)) {
      if (restartDock) {
        Logger.info(STRINGS[15] + appInfo.channel.channelDirectory)
        val killallTool = StandardPaths.findExecutable(STRINGS[56]) ?: File(STRINGS[59])
        try {
          Processes.executeProcessAndWait(killallTool, listOf(STRINGS[14]))
        } catch (err: Throwable) {
          Logger.error(STRINGS[47] + err.message)
        }
      }
    }
  }

  private fun removeLinkApp(appInfo: LocalFeedItem) {
    val linkAppPath = retrieveItemHelperPath(appInfo)
    val appPath = File(linkAppPath)
    Logger.debug(STRINGS[52] + appPath)
    // A missing link is not an error, while one that exists and cannot be removed is.
    if (appPath.exists() && !removeFileOrDir(appPath)) {
      errorResult(STRINGS[19] + appPath + STRINGS[37])
    }
  }

  companion object {
    private val STRINGS: Array<String> = decodeStrings()
    private val REMOVAL_STRINGS: Array<String> = decodeRemovalStrings()

    /**
     * Success is judged only by whether the external command threw, so it reports true whenever
     * the process call returns normally.
     */
    fun removeFileOrDir(file: File): Boolean {
      return try {
        Processes.executeProcessAndWait(File(REMOVAL_STRINGS[0]), listOf(REMOVAL_STRINGS[2], file.absolutePath))
        true
      } catch (e: Throwable) {
        false
      }
    }

    // note: the first argument is the listed directory, not the entry itself
    private fun isAppEntry(dir: File, name: String) = name.endsWith(STRINGS[54]) && (dir.isFile || dir.isDirectory)

    /**
     * The filter requires the suffix STRINGS[54] on the entry name and checks that the listed
     * directory is a directory.
     */
    private fun isAppDirectory(dir: File, entry: String) = entry.endsWith(STRINGS[54]) && dir.isDirectory

    // the string table is stored as two masked blocks of length-prefixed chunks
    private fun decodeStrings(): Array<String> {
      // Decoding runs once per class load, and the table has room for 64 entries across both
      // blocks.
      val strings = Array(64) { "" }
      var index = 0
      var data = "\u000A&U\u001C0Fc:fi\u000D&Gb;*^\u001B\u001F\u000A(U\u0006:\\7*;^\u0009!M7=!^H9Ay\":\u001B\u000E:Ds,;\u001B\u0001_\u0004g(K\u0018\u0001U\u000F\u0005 U\u0003uDx*(O\u0001:F-i\u001F\u000A&K\u0011uGqi=S\u000DuD~'\"\u001B\u001C0Eg%(O\u000DuNx;i\u001C\u0001_\u0007i<U\u000C0Z7\u0018\u0007&\u001B\u0009%X{ *Z\u001C<Gyi/T\u001D;L7 '\u001B\u0001_\u0001_\u0018f\u000AT\u0006!My=:\u0014%4KX\u001AfW\u0009 Ft!,I\u0001_\u0004\u000D&X\u0003\u0018\u001B,H\u001C4Zc '\\H!@ri\u000DT\u000B>\u0008q&;\u001B\u0011\u0019%Z\u000B<Fpi=S\u000DuD~'\"\u001B\u0009i/Z\u00019Mssi\u0001_\u0009\u001D!^H9Ay\"i\u0004i=TH\u000E\u0012\u0017zE\u000FI:3y\u0016Q{\u0005J\u0008\u0005 U\u0003u\\xi\u0007f+R\u0006zKg\u001E\u001D!^H9Ay\"iO\u000D8X{(=^H<[7\$ H\u001B<Fpsi\u001E\u001D!^H<Kx'iX\u0007 Dsi'T\u001CuJri*T\u0018<Mssi\u0010%&X\u00099\u0006c&&WF9Ay\"g\$\u0006'W\u0011uLz.iZ\u00061\u0008m 9\u001B\u00184K|(.^\u001BuOr=iZH9Ay\"\u0009=,V\u00189Ic,:\u000Af+R\u0006zK\u007F\$&_\u0002b1\u0019\u0005 U\u0003&\u0008x/iO\u00000\u0008c&&W\u001BuOxi=TH\u0001_\u0011(9K\u0004<Kv= T\u0006uD~'\"H\u0001_\u001C\u000A&U\u001C0Fc:fi\u000D&Gb;*^\u001BzAt&'\u0015\u00016Fd\u0001_\u0015i*T\u001D9L7'&OH7M7;,V\u0007#Ms\u0007f+R\u0006zEa\u0016\u001D!^H9Ay\"iL\u0009&\u0008e,'Z\u00050L-i\u0001_\u001A\u000C1K\u000D6\\r-iT\u00060\u0008v99W\u00016Ic &URu\u0008% U\u0003{Ig9#\u001D!^H:Dsi%R\u0006>\u0008t&<W\u000CuFx=iY\u000DuZr\$&M\u000D1\u00127\u000D\u0005 U\u0003u\\v;.^\u001Co\u0008\u0004id\u0005H\u000B\u0007&\u001B\u00016Gyi(OH\u001C\u001D!^H\u0011Gt\"iL\u0009&\u0008y&=\u001B\u001A0[c(;O\u000D1\u00127\u0008% U\u0003{Ig9\u0002d\u001B\u0007eiR\u000B:F7\u0001_\u0012\u001B,V\u0007#Ay.iO\u00000\u0008{ 'PH\u0009 *T\u0006{At':"
      var length = data.length
      var chunkLength = 18
      var pos = -1
      var key = 44
      var secondBlock = false
      while (true) {
        // The pre-increment skips the length character. In the first pass pos goes from -1 to 0,
        // the chunk is chars 0 to 17, pos becomes 18, and data[18] gives the length of the next
        // chunk, which starts at 19.
        pos++
        strings[index++] = unmaskChars(key, prepareChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          chunkLength = data[pos].code
          continue
        }
        if (secondBlock) {
          break
        }
        // Once the first block is used up, decoding switches to the second block with its own
        // starting chunk length of 4 and key 34, and index keeps counting so its strings follow
        // the first block's.
        secondBlock = true
        data = "i&E\u0016\u0004\$/\u0018V\u0007,.Y\u000A:Ju\u0001Q\u001C\u000B.[\u000D(\u0006x5\"\u0015\u000B:B|g([F6Gz\u0008\u0014\u0015\u00095J`\u0010h2F\u0014tDp)h^\u000F7Jx++\u0002kg\u0001Q\u0005g!Z\u0014{\u0001Q"
        length = data.length
        chunkLength = 4
        pos = -1
        key = 34
      }
      return strings
    }

    private fun prepareChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // Single-character chunks get an extra XOR with 0x3b before the common unmasking.
        chars[0] = (chars[0].code xor 0x3b).toChar()
      }
      return chars
    }

    private fun unmaskChars(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 101
          1 -> 101
          2 -> 23
          3 -> 68
          4 -> 121
          5 -> 4
          else -> 59
        }
        // Each character is XORed with the key combined with a mask that repeats every 7
        // positions; for key 44 the first position uses 44 xor 101 = 73.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }

    private fun decodeRemovalStrings(): Array<String> {
      val strings = Array(3) { "" }
      var index = 0
      val data = "Mw<Fm+n\u0001*\u0003Og3"
      val length = data.length
      var chunkLength = 7
      var pos = -1
      while (true) {
        pos++
        strings[index++] = unmaskRemovalChars(102, prepareRemovalChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        // This loop ends when pos reaches the end of the data, which must line up with the three
        // table slots.
        if (pos >= length) {
          break
        }
        chunkLength = data[pos].code
      }
      return strings
    }

    private fun prepareRemovalChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // As in prepareChars, only single-character chunks get the extra XOR, here with 0x65.
        chars[0] = (chars[0].code xor 0x65).toChar()
      }
      return chars
    }

    private fun unmaskRemovalChars(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 4
          1 -> 115
          2 -> 51
          3 -> 78
          4 -> 36
          5 -> 63
          else -> 101
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
