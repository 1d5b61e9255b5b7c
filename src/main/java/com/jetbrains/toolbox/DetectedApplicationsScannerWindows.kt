/*
 * Detects installed applications on Windows from the registry and the file system, in three passes
 * run in a fixed order. The first pass walks subkeys in HKCU, then HKLM, each in both registry
 * views, and hands each qualifying install directory to scanApplicationByInstallDir. The second
 * and third passes find Visual Studio installs and add feed items for them. The second uses HKLM
 * version keys plus per-user HKCU variants, and the third uses VisualStudio2017.enumerateInstances
 * plus private-assembly folders. Every registry path, value name and log text comes from STRINGS,
 * which is built once from two packed strings.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File

class DetectedApplicationsScannerWindows(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {

  /**
   * Each registry view is scanned separately, so a subkey present under both values of
   * isWOW6432node or in both hives is processed once for each place it appears.
   */
  override fun scan() {
    val hklm = Win32Integration.RegistryHive.RegistryHive_HKLM
    val hkcu = Win32Integration.RegistryHive.RegistryHive_HKCU

    for (hive in listOf(hkcu, hklm)) {
      for (isWOW6432node in listOf(true, false)) {
        for (regKey in Win32Integration.listRegKeys(hive, STRINGS[22], isWOW6432node)) {
          if (!canBeIntelliJApplicationName(regKey)) {
            continue
          }
          // Reads the direct install-directory value under the STRINGS[5] prefix, while every
          // other value below is read under the STRINGS[2] prefix. An empty result falls back to
          // an executable path.
          val installDir = Win32Integration.readRegValue(hive, STRINGS[5] + regKey, STRINGS[17], isWOW6432node)
          val intellijDir = if (installDir.isNotEmpty()) {
            installDir
          }
          else {
            val intellijExePath = Win32Integration.readRegValue(hive, STRINGS[2] + regKey, STRINGS[14], isWOW6432node)
            if (intellijExePath.isNotEmpty()) {
              val exeFile = File(intellijExePath)
              // The fallback takes the directory two levels above the executable, e.g. a\bin\x.exe
              // gives a. A missing executable yields an empty string, so the key is skipped below.
              if (exeFile.exists()) exeFile.parentFile.parent
              else ""
            }
            else ""
          }

          val buildNumberPrefix = Win32Integration.readRegValue(hive, STRINGS[2] + regKey, STRINGS[7], isWOW6432node)
          val buildNumber = Win32Integration.readRegValue(hive, STRINGS[2] + regKey, STRINGS[11], isWOW6432node)

          // All four conditions must hold, so a key without a build prefix or build number is
          // skipped silently even when its directory exists.
          if (intellijDir != "" && File(intellijDir).exists() && buildNumberPrefix != "" && buildNumber != "") {
            Logger.info(STRINGS[6] + intellijDir + " " + buildNumberPrefix + STRINGS[24] + buildNumber + ")")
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
        val vsInstallDir = Win32Integration.readRegValue(hklm, vsRegistryKey + "\\" + vsVersion, STRINGS[19], isWOW6432node)
        if (vsInstallDir != "" && File(vsInstallDir).exists()) {
          val devenvExe = File(vsInstallDir, devenvExeName)
          if (!devenvExe.exists()) {
            Logger.info(STRINGS[20] + vsInstallDir + STRINGS[3] + devenvExe + STRINGS[10])
            continue
          }
          Logger.info(STRINGS[25] + vsVersion + STRINGS[13] + vsInstallDir)
          // Version keys missing from ourVsMarketingVersionsMap keep the raw key in the display
          // name.
          val marketingVersion = ourVsMarketingVersionsMap[vsVersion] ?: vsVersion
          val displayName = STRINGS[8] + marketingVersion
          // The base install is added with an empty instance suffix and a null instance id, before
          // any per-user variants.
          addFeedItem(VisualStudio.makeVisualStudioFeedItem(devenvExe, vsVersion, "", null, displayName))
          // Per-user keys come from HKCU in the same registry view as the HKLM key.
          for (userKey in Win32Integration.listRegKeys(hkcu, vsRegistryKey, isWOW6432node)) {
            // Only keys that extend the version string qualify. With vsVersion 15.0, the key
            // 15.0abc gives the suffix abc, while 15.0 itself and keys starting with 15.0_Config
            // are skipped. The match is a plain string prefix.
            if (!userKey.startsWith(vsVersion) || userKey.startsWith(vsVersion + "_Config") || userKey == vsVersion) {
              continue
            }
            val instanceSuffix = userKey.drop(vsVersion.length)
            Logger.info(STRINGS[16] + instanceSuffix)
            addFeedItem(VisualStudio.makeVisualStudioFeedItem(devenvExe, vsVersion, instanceSuffix, null, displayName))
          }
        }
      }
    }

    // Each enumerated instance needs an existing install path and an existing executable under it
    // before anything is added for it.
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

      // Built inside the loop from the local app-data folder and two table entries, so every
      // instance looks in the same folder.
      val privateAssembliesPath = File(StandardPaths.localAppData) / STRINGS[4] / STRINGS[15]
      Logger.info(privateAssembliesPath.path)

      val versionParts = instance.version.split('.')
      // A version with fewer than two dot-separated parts gets only the base feed item.
      if (versionParts.size < 2) continue
      // For example, version 15.9.28307 with instance id abcd gives the prefix 15.9_abcd.
      val vsVersionPrefix = versionParts[0] + "." + versionParts[1] + "_" + instance.instanceId

      // listFiles returns null for an absent or unreadable folder, which becomes an empty list.
      // Sorting makes the feed items arrive in name order.
      val vsPrivateAssembliesSuffixes: List<String> = privateAssembliesPath.listFiles { file -> file.name.matches(Regex(vsVersionPrefix + STRINGS[33])) && file.isDirectory }
        ?.map(File::getName)?.sorted() ?: emptyList()

      for (suffix in vsPrivateAssembliesSuffixes) {
        // Re-checks the literal prefix and excludes the folder named exactly by it, so each
        // remaining folder yields a non-empty suffix: 15.9_abcdXY gives XY.
        if (suffix != vsVersionPrefix && suffix.startsWith(vsVersionPrefix)) {
          // The part after the version prefix is taken as the installed build number
          val maybeInstalledBuildNumber = suffix.drop(vsVersionPrefix.length)
          val maybeInstalledBuildDir = privateAssembliesPath / suffix
          Logger.info(STRINGS[28] + maybeInstalledBuildDir.path)
          addFeedItem(VisualStudio.makeVisualStudioFeedItem(devenvExe, instance.version, maybeInstalledBuildNumber, instance.instanceId, instance.displayName))
        }
      }
    }
  }

  companion object {
    // Encoded string table: each entry is a length character followed by that many encoded characters
    private val STRINGS: Array<String> = run {
      // The entries in both packed parts must add up to exactly 38, since the unchecked cast at
      // the end assumes no slot is null.
      val result = arrayOfNulls<String>(38)
      var count = 0
      var packed = "2keguOM\u0012bl+<EW\u0014fc3sSGF\u00170js2}M\u001E5wu#uN\u001E\u000Fms3}O]\u0003#45LF\u0013K`l#_M.\u007FSQ\u0015lf3@vW\u0008go0o}}\u0013qr\"rUh\u0003qs.sOb3mi)oU_\u000Ao\\\u0002\\#\u0009+jc5sRQ\u0000w45LF\u0013K`l#_M.\u007FSQ\u0015lf3@vW\u0008go0o}}\u0013qr\"rUh\u0003qs.sOb3mi)oU_\u000Ao\\\u0017 lu)x\u0001W\u0008#t/y\u0001L\u0003di4hSG\\#\u00116qo#iBJ%ld\"LS[\u0000jx\u000E0js2}M\u001E5wu#uN\u001E\u0001\u001D\u000BFjsgqHM\u0015jn \u000B\$vi+xoK\u000Bae5\u0001\u001D\u0004Fjng\u000B\"js7p@G/`o)\u000C0js2}Mm\u0012vd.s\u000E/ms3}O]\u0003#h.jD\u001E\u000F/ms3}MR*lc&hHQ\u0008\u0016%lm*sO\u0009:JD\u0002@E[\u0010fn12DF\u0003"
      var length = packed.length
      var entryLength = 22
      var position = -1
      var key = 104
      var secondPart = false
      while (true) {
        // Starting at -1 makes the first entry begin at 0. After that, the increment steps over
        // the length character.
        position++
        result[count++] = decode(key, toMaskedChars(packed.substring(position, position + entryLength)))
        position += entryLength
        if (position < length) {
          // The character after an entry gives the next entry's length as its code value.
          entryLength = packed[position].code
          continue
        }
        // When the first part runs out, the loop switches once to the second part, with a first
        // length of 10 and key 54, then stops.
        if (secondPart) break
        secondPart = true
        packed = "q3-m#\u0013\u000C|4,\u000Fv2~u#\u000A\u000E[5;kb\u0016\u000E\u0018\u000F\u001891|1_\u000EW)~|:\u0016\u0013L3k\u0012\u0018M\u0015>2}\u0001\u0013p!\u000D\u000FK28m\u001E(\u0009V91n1##M/,|,\u000B6]/-p-\u0011<m37w1\u000B\u0001T1\u0004\u0018409\u0008\u0018u<l+\u0013\u0004\u0018\u000En4-l#\u0013@k)+}+\u0010@\u0004\u0018409\u0001C\u001Bq3-m#\u0013\u000C]9~{7\u0016\u000C\\}:p0\u001A\u0003L2,`x_\u000A\\8(|,\u0009N]%;\u0001C\u0001C\u0001C\u0002\u0016w\u000Fm37w1\u000B\u0001T1\u000Dm0\u0016\u000E_\u001Fk\u0012\u0018M\u0015>2}\u0001\u0013p!\u000D\u000FK28m\u001E)\u0009K(?u\u0011\u000B\u0015\\41\u0003v2~\u0001@"
        length = packed.length
        entryLength = 10
        position = -1
        key = 54
      }
      @Suppress("UNCHECKED_CAST")
      result as Array<String>
    }

    /**
     * Only a one-character entry gets an extra XOR with 0x56; longer entries pass through
     * unchanged.
     */
    private fun toMaskedChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x56).toChar()
      }
      return chars
    }

    /**
     * XORs each character with key xor a mask chosen by index mod 7. For example, index 8 with key
     * 104 uses mask 107, so that character is XORed with 3. Results are interned.
     */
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
