package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File

class DetectedApplicationsScannerWindows(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {

  override fun scan() {
    val hklm = Win32Integration.RegistryHive.RegistryHive_HKLM
    val hkcu = Win32Integration.RegistryHive.RegistryHive_HKCU

    for (hive in listOf(hkcu, hklm)) {
      for (isWOW6432node in listOf(true, false)) {
        for (regKey in Win32Integration.listRegKeys(hive, STRINGS[22], isWOW6432node)) {
          if (!regKey.canBeIntelliJApplicationName()) {
            continue
          }
          val installDir = Win32Integration.readRegValue(hive, STRINGS[5] + regKey, STRINGS[17], isWOW6432node)
          val intellijDir = if (installDir.isNotEmpty()) {
            installDir
          }
          else {
            val intellijExePath = Win32Integration.readRegValue(hive, STRINGS[2] + regKey, STRINGS[14], isWOW6432node)
            if (intellijExePath.isNotEmpty()) {
              val s = File(intellijExePath)
              if (s.exists()) s.parentFile.parent
              else ""
            }
            else ""
          }

          val buildNumberPrefix = Win32Integration.readRegValue(hive, STRINGS[2] + regKey, STRINGS[7], isWOW6432node)
          val buildNumber = Win32Integration.readRegValue(hive, STRINGS[2] + regKey, STRINGS[11], isWOW6432node)

          if (intellijDir != "" && File(intellijDir).exists() && buildNumberPrefix != "" && buildNumber != "") {
            Logger.info(STRINGS[6] + intellijDir + " " + buildNumberPrefix + STRINGS[24] + buildNumber + "")
            scanApplicationByInstallDir(intellijDir, Win32Integration.readRegValue(hive, STRINGS[2] + regKey, STRINGS[34], isWOW6432node))
          }
        }
      }
    }

    // Visual Studio versions registered in HKLM, plus matching per-user keys in HKCU
    val vsRegistryKey = STRINGS[35]
    val devenvExeName = STRINGS[29]
    for (isWOW6432node in listOf(true, false)) {
      for (vsVersion in Win32Integration.listRegKeys(hklm, vsRegistryKey, isWOW6432node)) {
        val vsInstallDir = Win32Integration.readRegValue(hklm, vsRegistryKey + "" + vsVersion, STRINGS[19], isWOW6432node)
        if (vsInstallDir != "" && File(vsInstallDir).exists()) {
          val devenvExe = File(vsInstallDir, devenvExeName)
          if (!devenvExe.exists()) {
            Logger.info(STRINGS[20] + vsInstallDir + STRINGS[3] + devenvExe + STRINGS[10])
            continue
          }
          Logger.info(STRINGS[25] + vsVersion + STRINGS[13] + vsInstallDir)
          val marketingVersion = ourVsMarketingVersionsMap[vsVersion] ?: vsVersion
          val displayName = STRINGS[8] + marketingVersion
          addFeedItem(VisualStudio.makeVisualStudioFeedItem(devenvExe, vsVersion, "", null, displayName))
          for (userKey in Win32Integration.listRegKeys(hkcu, vsRegistryKey, isWOW6432node)) {
            if (!userKey.startsWith(vsVersion) || userKey.startsWith(vsVersion + "") || userKey == vsVersion) {
              continue
            }
            val instanceSuffix = userKey.drop(vsVersion.length)
            Logger.info(STRINGS[16] + instanceSuffix)
            addFeedItem(VisualStudio.makeVisualStudioFeedItem(devenvExe, vsVersion, instanceSuffix, null, displayName))
          }
        }
      }
    }

    val instances = VisualStudio2017.enumerateInstances()
    for (instance in instances) {
      Logger.info(STRINGS[1] + instance.instanceId + " " + instance.displayName + " " + instance.version + STRINGS[26] + instance.installPath)
      val instDir = File(instance.installPath)
      if (!instDir.exists()) {
        Logger.warn(STRINGS[0] + instance.installPath + STRINGS[21])
        continue
      }
      val devenvExe = File(instance.installPath, STRINGS[18])
      if (!devenvExe.exists()) {
        Logger.warn(
          STRINGS[36] + devenvExe.path + STRINGS[23] + instance.installPath + STRINGS[37])
        continue
      }
      addFeedItem(VisualStudio.makeVisualStudioFeedItem(devenvExe, instance.version, "", instance.instanceId, instance.displayName))

      val privateAssembliesPath = div(div(File(StandardPaths.localAppData), STRINGS[4]), STRINGS[15])
      Logger.info(privateAssembliesPath.path)

      val items = instance.version.split('.')
      if (items.size < 2) continue
      val vsVersionPrefix = items[0] + "" + items[1] + "" + instance.instanceId

      val vsPrivateAssembliesSuffixes: List<String> = privateAssembliesPath.listFiles { file -> file.name.matches(Regex(vsVersionPrefix + STRINGS[33])) && file.isDirectory }
        ?.map(File::getName)?.sorted() ?: emptyList()

      for (suffix in vsPrivateAssembliesSuffixes) {
        if (suffix != vsVersionPrefix && suffix.startsWith(vsVersionPrefix)) {
          // The part after the version prefix is taken as the installed build number
          val maybeInstalledBuildNumber = suffix.drop(vsVersionPrefix.length)
          val maybeInstalledBuildDir = div(privateAssembliesPath, suffix)
          Logger.info(STRINGS[28] + maybeInstalledBuildDir.path)
          addFeedItem(VisualStudio.makeVisualStudioFeedItem(devenvExe, instance.version, maybeInstalledBuildNumber, instance.instanceId, instance.displayName))
        }
      }
    }
  }

  companion object {
    // Encoded string table: each entry is a length character followed by that many encoded characters
    private val STRINGS: Array<String> = run {
      val result = arrayOfNulls<String>(38)
      var count = 0
      var packed = ""
      var length = packed.length
      var entryLength = '\''.code
      var position = -1
      var key = 104
      var secondPart = false
      while (true) {
        position++
        result[count++] = decode(key, toMaskedChars(packed.substring(position, position + entryLength)))
        position += entryLength
        if (position < length) {
          entryLength = packed[position].code
          continue
        }
        if (secondPart) break
        secondPart = true
        packed = ""
        length = packed.length
        entryLength = '&'.code
        position = -1
        key = 54
      }
      @Suppress("UNCHECKED_CAST")
      result as Array<String>
    }

    private fun toMaskedChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x56).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 14
          1 -> 107
          2 -> 104
          3 -> 47
          4 -> 116
          5 -> 73
          else -> 86
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
