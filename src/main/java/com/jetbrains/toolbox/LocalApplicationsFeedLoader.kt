/*
 * Scans a three-level directory tree under home (type, channel, build) and turns each build
 * directory's JSON feed file into a LocalFeedItem bound to a channel from the supplied
 * LocalChannelProvider. start walks the tree and collects the items, and refreshItem re-reads a
 * single build directory, both through loadFeedItem. The companion's init fills the shared STRINGS
 * table before any method reads it. Entries in that table supply directory and file names,
 * comparison values and log text.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import org.tinylog.kotlin.Logger

class LocalApplicationsFeedLoader(private val home: File) {

  /**
   * Entries that are not directories are skipped at each level. A null listFiles result becomes an
   * empty array, so a missing base directory yields an empty list. Any throwable from one build is
   * logged and skips only that build.
   */
  fun start(locals: LocalChannelProvider): List<LocalFeedItem> {
    val items = ArrayList<LocalFeedItem>()
    val baseDir = home / STRINGS[23]!!
    val typeDirs = baseDir.listFiles() ?: emptyArray()
    Logger.debug("${STRINGS[9]}$baseDir ${typeDirs.joinToString()}")
    for (typeDir in typeDirs) {
      if (!typeDir.isDirectory) continue
      val channelDirs: Array<File> = typeDir.listFiles() ?: emptyArray()
      Logger.debug("${STRINGS[16]}$typeDir")
      for (channelDir in channelDirs) {
        if (!channelDir.isDirectory) continue
        val buildDirs = channelDir.listFiles() ?: emptyArray()
        Logger.debug("${STRINGS[5]}${buildDirs.joinToString()}")
        for (buildDir in buildDirs) {
          try {
            // One build-directory name from the table is skipped before the directory check.
            if (buildDir.name == STRINGS[6]) continue

            if (!buildDir.isDirectory) continue
            // The channel is requested separately for each build directory, using the channel
            // directory and the names of its type and channel folders.
            val channel = locals.getChannel(channelDir, typeDir.name, channelDir.name, false)
            loadFeedItem(
              channel,
              buildDir.path
            )?.let {
              items.add(it)
            }
          } catch (t: Throwable) {
            Logger.error(t, "${STRINGS[17]}${buildDir}${STRINGS[2]}${channelDir}${STRINGS[12]}${typeDir}")
            // just ignore malformed items
          }
        }
      }
    }
    return items
  }

  /**
   * Re-reads the build directory from disk and returns null when the file is missing, too large,
   * unparsable or rejected.
   */
  fun refreshItem(channel: LocalChannel, buildDir: String, item: RemoteFeedItem): LocalFeedItem? {
    return loadFeedItem(channel, buildDir)
  }

  private fun loadFeedItem(channel: LocalChannel, buildDir: String): LocalFeedItem? {
    val feedItemFile = LocalFeedItem.getFeedItemFile(buildDir)
    //make sure that we will not read a big file in memory
    if (feedItemFile.exists() && feedItemFile.isFile) {
      // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, so a 6 MB file returns null before its
      // text is read.
      if (feedItemFile.length() > SMALL_FILE_THRESHOLD) {
        Logger.debug("${STRINGS[15]}${feedItemFile.absolutePath}")
        return null
      }

      // Decode failures return null here instead of propagating to the catch in start.
      val parsedFeed = try {
        jsonx.decodeFromString<RemoteFeedItem>(
          RemoteFeedItem.serializer(),
          feedItemFile.readText()
        )
      } catch (t: Throwable) {
        Logger.debug("${STRINGS[20]}${feedItemFile.absolutePath}")
        return null
      }

      // On macOS, Dmg and Zip packages point at the app found under the build directory. If that
      // lookup throws, a Dmg item is dropped, while a Zip item keeps the build directory as its
      // location.
      var location: String = buildDir
      if (OS.isMac() && (parsedFeed.`package`.type == ApplicationPackageType.Dmg || parsedFeed.`package`.type == ApplicationPackageType.Zip)) {
        try {
          val macAppUnderDirectory: File = getMacAppUnderDirectory(File(buildDir))
          location = macAppUnderDirectory.absolutePath
        } catch (t: Throwable) {
          if (parsedFeed.`package`.type == ApplicationPackageType.Dmg) {
            Logger.debug("${STRINGS[3]}${parsedFeed}${STRINGS[18]}${buildDir}")
            return null
          }
        }
      }

      val item = LocalFeedItem.localApplication(
        parsedFeed, buildDir, location, channel
      )

      // An item that fails isValid is still kept when its applicationType matches this table
      // entry.
      if (item.isValid() || item.applicationType == STRINGS[21]) {
        Logger.debug("${STRINGS[14]}${buildDir} ${item}")
        return item
      } else {
        Logger.debug("${STRINGS[7]}${feedItemFile.absolutePath}")
        return null
      }
    } else {
      Logger.debug("${STRINGS[13]}${buildDir}")
      return null
    }
  }

  companion object {
    private const val SMALL_FILE_THRESHOLD: Long = 5 * 1024 * 1024

    // string table, decoded once when the class is loaded
    private val STRINGS = arrayOfNulls<String>(26)

    /**
     * The first call starts at index 0 and returns the next free index. The second call continues
     * from there, so both calls fill one table in order.
     */
    init {
      val next = decodeChunks(")\u0001)\u000CQ)\u0012(aQp\u001F.\u0019d\"\u0019?/\\irI}\u0018#\u001D|kV\u007FQ&\u0013}l]1\u0017/\u000E(\u0001)\u000835\u0015dfJ+Q\u0008_0\u001DzvPp\u001D\u00138.\u000AinPuQ&\u0019mf\u0019x\u0005%\u00112\"\u0001)\u0009\"#\u001DflP\u007F\u0016`\u0001)\u0001)\u0004Q/\u001A(", 1, 100, 0)
      decodeChunks("XH;\u0009\u0000;\u00126No\u000A\u0008~\u0010\u007FK~O\u000C0V\u0007ZHz\u000B\u0000:V\u001FBO~O\u0003;\u0013r\u0007r\u001B\u00003VpNw\u000AE7\u00056St\u0000E<\u001Fq\u001D;\u000CUOz\u0001\u000B;\u001Ae\u0007r\u0001E\u000FUHn\u0003\u0001~\u0018yS;\u0003\u000A?\u00126\u00046NuO\u0001N\u0010UHn\u0003\u0001~\u0018yS;\u001F\u0004,\u0005s\u0007\u0007BHt\u0003\u00071\u000E\u0001N\u0004wWk\u001C\u0001N\u0001N", 21, 3, next)
    }

    // splits the packed text into length-prefixed chunks and decodes each into the table
    private fun decodeChunks(packed: String, firstLength: Int, key: Int, start: Int): Int {
      // Each chunk after the first is prefixed by one char whose code is its length. With
      // firstLength 1, packed[0] is chunk one, packed[1].code = n, and chunk two is packed[2 until
      // 2+n]. The loop ends when pos reaches the end.
      var next = start
      var pos = 0
      var chunkLength = firstLength
      while (true) {
        STRINGS[next++] = decodeString(key, unmaskSingleChar(packed.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos >= packed.length) break
        chunkLength = packed[pos].code
        pos++
      }
      return next
    }

    /**
     * Only one-char chunks get this extra XOR with 0x75. Longer chunks pass through unchanged.
     */
    private fun unmaskSingleChar(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x75).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key XOR a mask picked by index mod 7, so index 7 reuses index 0's
     * mask. For example, with key 1 at index 0: 1 xor 21 = 20. The result is interned.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 21
          1 -> 36
          2 -> 24
          3 -> 108
          4 -> 102
          5 -> 93
          else -> 117
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
