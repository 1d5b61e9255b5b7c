/*
 * Turns a detected Visual Studio installation into a LocalFeedItem and later recovers its hive and
 * instance id from that item. makeVisualStudioFeedItem puts the hive into the package arguments,
 * and getChannel folds the instance id and hive into the channel id. getHive and getInstanceId
 * read those two places back, so the three must agree on the encoding. Application types are a
 * fixed prefix plus the version, which isVisualStudioApplicationType tests. All literal text comes
 * from a string table decoded once when the companion object is initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs

import java.io.File

/**
 * All the Visual Studio specific bits
 */
class VisualStudio {
  companion object {
    /**
     * Decoded once with key 63, using the type-name helpers rather than the table's prepare and
     * decode.
     */
    private val VS_APP_TYPE = decodeTypeName(63, prepareTypeName("G-gA''ke1p])"))
    private val stringTable: Array<String> = buildStringTable()

    fun makeVisualStudioFeedItem(
      devenvExePath: File,
      version: String,
      hive: String,
      instanceId: String?,
      presentableVersion: String,
    ): LocalFeedItem {
      // An empty hive gives an empty presentable hive, and that emptiness later selects the
      // interactionName branch.
      val presentableHive = if (hive.isEmpty()) "" else stringTable[12] + hive + stringTable[14]
      // The hive is passed only when non-empty, as the argument after a marker, so items built
      // without a hive make getHive return "".
      val arguments = if (hive.isNotEmpty()) listOf(stringTable[9], hive) else emptyList()
      val applicationType = applicationTypeForVersion(version)
      val branchName = "$presentableVersion$presentableHive"

      // The package is a Windows copy-type entry with no download url and zero size, and the
      // version doubles as the track id.
      val feedItem = RemoteFeedItem(
        displayVersion = presentableVersion,
        applicationType = applicationType,
        branchName = branchName,
        iconUrl = getIconUrlFromExe(devenvExePath),
        stableSourceId = stringTable[3],
        `package` = ApplicationPackage(RemoteOs.Windows, ApplicationPackageType.Copy, url = "", size = 0L,
          command = stringTable[2], arguments = arguments),
        version = version,
        trackId = version,
        majorVersion = ApplicationMajorVersion.MAX,
        quality = ApplicationQuality.default,
      )

      val interactionName = if (presentableHive.isEmpty()) {
        stringTable[20] + presentableVersion
      } else {
        // With a hive, one table substring in the displayed version is replaced before the
        // presentable hive is appended.
        stringTable[16] + presentableVersion.replace(stringTable[5], stringTable[8]) + presentableHive
      }

      return LocalFeedItem.detectedApplication(feedItem, devenvExePath.parent, getChannel(hive, instanceId), null, interactionName)
    }

    fun getInstanceId(feedItem: LocalFeedItem): String? {
      val instanceSuffix = getHive(feedItem)
      // A channel id equal to the bare hive, or to table entry 15, carries no instance id;
      // otherwise the hive suffix is stripped. Example: instance "abc" with hive "Exp" gives
      // channel "abcExp", which is read back as "abc".
      return if (feedItem.channel.channelId == instanceSuffix || feedItem.channel.channelId == stringTable[15]) {
        null
      } else {
        feedItem.channel.channelId.removeSuffix(instanceSuffix)
      }
    }

    fun getHive(feedItem: LocalFeedItem): String {
      val arguments = feedItem.feedItem.`package`.arguments
      val rootSuffixIndex = arguments.indexOf(stringTable[22])
      // Returns "" when the marker is missing or is the last argument, so no index past the end is
      // read.
      return if (rootSuffixIndex == -1 || rootSuffixIndex >= arguments.size - 1) {
        ""
      } else {
        arguments[rootSuffixIndex + 1]
      }
    }

    fun isVisualStudioApplicationType(applicationType: String): Boolean {
      return applicationType.startsWith(stringTable[13])
    }

    private fun applicationTypeForVersion(vsVersion: String): String {
      return stringTable[13] + vsVersion
    }

    fun getChannel(hive: String, instanceId: String?): LocalChannel {
      // An instance id wins and is concatenated with the hive; without one, an empty hive maps to
      // the fixed table entry 21 and a non-empty hive is used alone.
      val channelID = when {
        instanceId != null -> "$instanceId$hive"
        hive.isEmpty() -> stringTable[21]
        else -> hive
      }
      return LocalChannel(true, File(""), stringTable[7], channelID, false)
    }

    // Decodes the string table; each chunk is preceded by its length, the second block uses another key
    private fun buildStringTable(): Array<String> {
      val table = arrayOfNulls<String>(23)
      var index = 0
      var data = "\$\u0001\$\u000AToVX\u0017j(UrE\u000CfcSH\u0018pUD\u007FDT\u0016\u0001\$\u000EfcSH\u0018p&c~UY\u0010s&\u0001\$\u000CfcSH\u0018pUD\u007FDT\u0016\u0003fY\u0000\u000B\u001FxOR\u000DOsVlIE\u0001\$\u0001\$"
      var length = data.length
      var chunkLength = 1
      var position = -1
      var key = 63
      var secondBlock = false
      // Reads length-prefixed chunks. The first chunk here is one character long, and each later
      // length is the code of the character after the previous chunk. The second block restarts at
      // position 0 with length 2 and key 113. The chunks from both blocks together must fill all
      // 23 slots.
      while (true) {
        position++
        table[index++] = decode(key, prepare(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        if (secondBlock) {
          break
        }
        data = "^l\u000C(-\u001D\u0006V>\u001B\u000A1\u000A\u001AX\u0001n\u0007\u001A!\u0008\u0012B><\u000E(-\u001D\u0006V>h-0\u001B\u0017^=h\u0001j\u0001j\u0001j\u000E(-\u001D\u0006V>h-0\u001B\u0017^=h\u0007\u001A!\u0008\u0012B><\u000BQ6\u0001\u001CC\u0001=\u0018\"\u0007\u000B"
        length = data.length
        chunkLength = 2
        position = -1
        key = 113
        secondBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Only one-character chunks get the extra XOR with 0x39.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x39).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key xor a mask picked by its index modulo 7.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 15
          1 -> 53
          2 -> 31
          3 -> 2
          4 -> 70
          5 -> 35
          else -> 57
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    /**
     * Same scheme as prepare and decode but with its own constants; within the shown code it is
     * used only to build VS_APP_TYPE.
     */
    private fun prepareTypeName(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 7).toChar()
      }
      return chars
    }

    private fun decodeTypeName(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 46
          1 -> 123
          2 -> 43
          3 -> 11
          4 -> 121
          5 -> 116
          else -> 7
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
