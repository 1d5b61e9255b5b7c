package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.SelfSettings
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
    try {
      // drop matching entries in the target directory that are plain files
      val staleEntries = targetDir.listFiles(FilenameFilter { dir, name -> isAppEntry(dir, name) }) ?: arrayOf()
      for (file in staleEntries) {
        if (file.isFile) {
          removeFileOrDir(file)
        }
      }
    } catch (e: Throwable) {
      Logger.error(e)
    }
  }

  override suspend fun onApplicationInstalled(appInfo: LocalFeedItem, progressListener: ActionProgress) {
    createLinkApp(appInfo, (settingsManager.settings.value as SelfSettings).tools.restartDockWhenUpdated)
  }

  override suspend fun onApplicationChanged(appInfo: LocalFeedItem, prevInfo: LocalFeedItem, progressListener: ActionProgress) {
    createLinkApp(appInfo, (settingsManager.settings.value as SelfSettings).tools.restartDockWhenUpdated)
  }

  override suspend fun onApplicationRemoved(appInfo: LocalFeedItem) {
  }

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
      val restartDock = (settingsManager.settings.value as SelfSettings).tools.restartDockWhenUpdated
      createLinkApp(appInfo, restartDock)
    }
  }

  override fun getName(): String {
    return STRINGS[33]
  }

  override fun getItemLinkName(appInfo: LocalFeedItem): String {
    val customDesktopName = replaceRestrictedCharsAndTruncate(getCustomName(appInfo))
    val remoteFeedItem = appInfo.feedItem
    val linkName = remoteFeedItem.presentableFullName
    return when {
      customDesktopName.isNotEmpty() -> customDesktopName
      appInfo.channelId == STRINGS[55] -> linkName
      else -> "$linkName ${remoteFeedItem.quality.name}"
    }
  }

  override fun getItemHelperPathImpl(it: LocalFeedItem, name: String): String {
    return (targetDir / (name + STRINGS[3])).absolutePath
  }

  private fun createLinkApp(appInfo: LocalFeedItem, restartDock: Boolean) {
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
    if (matchingApps.size != 1) {
      val listOfMatching = matchingApps.joinToString(separator = STRINGS[60])
      Logger.debug(STRINGS[41] + listOfMatching + STRINGS[8] + installDir)
      errorResult(STRINGS[9] + installDir)
    }
    val targetLocation = matchingApps[0]
    if (!targetDir.exists() && !targetDir.mkdirs()) {
      errorResult(STRINGS[1] + targetDir)
    }
    val destFileLocation = storeItemHelperPath(appInfo)
    Logger.debug(STRINGS[44] + targetLocation)
    Logger.debug(STRINGS[5] + destFileLocation)
    val tmpdir = createTempDir()
    val outputDirFile = File(tmpdir.path) / STRINGS[42]
    val customDesktopName = replaceRestrictedCharsAndTruncate(getCustomName(appInfo))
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
      Processes.executeProcessAndWait(File(STRINGS[23]), listOf(STRINGS[49], resource.absolutePath, outputDirFile.absolutePath))
    } catch (err: Throwable) {
      errorResult(templateDescription + STRINGS[17] + err.message, err)
    }

    Processes.executeProcessAndWait(File(STRINGS[29]), listOf(STRINGS[30], outputDirFile.toString() + STRINGS[12]))

    (outputDirFile / STRINGS[0]).mkdirs()

    val plistExistingContent = PlistHelper.readPlist(targetLocation)

    // copy over the icons
    val srcIcoFile = File(plistExistingContent.iconFilePath)
    val targetIcon = outputDirFile / STRINGS[35]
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
      Processes.executeProcessAndWait(File(STRINGS[38]), listOf(outputDirFile.canonicalPath, destFileLocation))
    } catch (err: Throwable) {
      errorResult(applicationDescription + STRINGS[17] + err.message, err)
    }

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
    val plistPath = retrieveItemHelperPath(appInfo)
    val appPath = File(plistPath)
    Logger.debug(STRINGS[52] + appPath)
    if (appPath.exists() && !removeFileOrDir(appPath)) {
      errorResult(STRINGS[19] + appPath + STRINGS[37])
    }
  }

  companion object {
    private val STRINGS: Array<String> = decodeStrings()
    private val REMOVAL_STRINGS: Array<String> = decodeRemovalStrings()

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

    private fun isAppDirectory(dir: File, entry: String) = entry.endsWith(STRINGS[54]) && dir.isDirectory

    // the string table is stored as two masked blocks of length-prefixed chunks
    private fun decodeStrings(): Array<String> {
      val strings = Array(64) { "" }
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = 18
      var pos = -1
      var key = 44
      var secondBlock = false
      while (true) {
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
        secondBlock = true
        data = ""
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
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    private fun decodeRemovalStrings(): Array<String> {
      val strings = Array(3) { "" }
      var index = 0
      val data = ""
      val length = data.length
      var chunkLength = 7
      var pos = -1
      while (true) {
        pos++
        strings[index++] = unmaskRemovalChars(102, prepareRemovalChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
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
