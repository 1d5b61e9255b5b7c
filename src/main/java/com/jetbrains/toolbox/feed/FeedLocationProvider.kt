/*
 * Builds the list of feed locations the client reads, plus a list of resource names. feeds()
 * assembles entry paths from the companion's string table. It gives each entry a base URL taken
 * from a system property, an environment variable or a table default. In staging mode it tags each
 * entry for JBA authentication; otherwise it hands each entry to LinkUpdater, which may redirect
 * it. An optional preview feed is appended last. The companion fills its string table once at
 * class load, and LinkUpdater.counter is read both in init and in feeds().
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.manager.StorageManager
import java.time.Instant

class FeedLocationProvider(
  private val userId: String,
  private val linkUpdater: LinkUpdater,
  private val accountManager: AccountManager,
  private val settingsManager: SettingsManager,
  private val storageManager: StorageManager,
) {

  /**
   * Reading LinkUpdater.counter loads that companion first, which sets it to 54, so the first
   * instance built while a marker exists leaves 55.
   */
  init {
    val flag = LinkUpdater.counter
    if (ApplicationHandler.getMarker() != null) {
      LinkUpdater.counter = flag + 1
    }
  }

  fun feeds(): List<FeedLocation> {
    val flag = LinkUpdater.counter

    // The third entry exists only on Apple-silicon macOS, so other systems get three entries
    // instead of four.
    val entries = listOf(
      strings[8] + userId + strings[1] + Build.version,
      strings[2],
      strings[9].takeIf { OS.isMacArm() },
      strings[12]
    ).filterNotNull()

    val feedLocations = ArrayList<FeedLocation>(entries.size)
    for (entry in entries) {
      // Staging entries use the staging default base and JBA authentication and never reach
      // LinkUpdater.
      feedLocations += if (settingsManager.settings.value.internal.useStaging) {
        FeedLocation(feedBase(strings[6]) + entry, Authenticator.JBA)
      } else {
        linkUpdater.updateIfNeeded(FeedLocation(feedBase(strings[13]) + entry))
      }
      // A cleared shared counter stops the mapping after the first entry
      if (flag == 0) {
        ApplicationHandler.setMarker("")
        break
      }
    }

    // The preview feed, when present, always comes after every entry feed.
    return feedLocations + previewFeed()
  }

  /**
   * Offered only while a JBA account is active and the stored skip-until time is already past,
   * e.g. a skip value one second ahead yields an empty list until that second passes.
   */
  private fun previewFeed(): List<FeedLocation> {
    val account = accountManager.jba.activeAccount.value

    return if (account != null && storageManager.storage.value.skipUpdatePreviewFeedUntil < Instant.now().toEpochMilli()) {
      listOf(
        FeedLocation(
          url = strings[10],
          authenticator = Authenticator.JBA,
          shouldSkipUpdateWhenUnauthorized = true
        )
      )
    } else emptyList()
  }

  /**
   * listOfNotNull drops the middle name off Apple-silicon macOS, giving two names instead of
   * three.
   */
  fun feedsFromResources(): List<String> {
    return listOfNotNull(
      strings[14],
      strings[3].takeIf { OS.isMacArm() },
      strings[5]
    )
  }

  companion object {
    /** Points the feeds at another server (e.g. the stand-in on this machine): the system property, else the variable. */
    const val FEED_URL_PROPERTY = "toolbox.feed.url"
    const val FEED_URL_VARIABLE = "TOOLBOX_FEED_URL"

    /**
     * The property wins over the variable even when blank, e.g. a property of " " with the
     * variable set still yields default.
     */
    private fun feedBase(default: String): String =
      (System.getProperty(FEED_URL_PROPERTY) ?: System.getenv(FEED_URL_VARIABLE))?.takeIf { it.isNotBlank() } ?: default

    private val strings: Array<String>

    init {
      val table = arrayOfNulls<String>(16)
      // The second blob continues at the index the first returns, using its own first-segment
      // length and key; together they must fill all 16 slots for the cast below.
      val next = unpack(table, 0, "Z\u0009DmYSIvS\u000C&\u000B\u0004~YEI0H\u000DtPR\u0019M}YD^l\u0013\u0016tSMI2Q\u0003x\u0011@Hr\u0012\u0004~YE\u0001Z\u0014M}YD^l\u0013\u0011~NWS|Y\u00115ZD_{\u001E\u000AoHQI%\u0013M}YD^l\u0011\u0011o]FSq[LrRW[sU\u00064\u0001Z", 1, 41)
      unpack(table, next, "\u0006|[GK2S\u0001pP\u001CMtZ]\u0013\u0006|[GK2J\u000FvRP\u0015p_\u00034_QU+\u0008mJSK'\u0011O\u007F[F\\n\u0013\u0010k[UQxINpPUYqW\u00046XF]yMOiLFNt[\u0017\u0001X\u000E\u0006|[GK2M\u0005kHJ[xM\u0016\u0008mJSK'\u0011O\u007F[F\\n\u0010\u0009wHBTtZO\u0011O\u007F[F\\n\u0011\u0014vQOK3X\u0005|Z\u0001X", 15, 43)
      strings = table as Array<String>
    }

    // Every segment after the first is preceded by a char holding its length
    private fun unpack(target: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        target[count++] = decode(key, unmaskShort(blob.substring(offset, offset + length)))
        offset += length
        // Returns the next free index, e.g. start 0 with three segments returns 3.
        if (offset >= blob.length) return count
        length = blob[offset].code
        offset++
      }
    }

    private fun unmaskShort(text: String): CharArray {
      val chars = text.toCharArray()
      // Only one-character segments get this extra xor; an empty segment would throw on chars[0].
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x15).toChar()
      }
      return chars
    }

    /**
     * Each char is xored with key xor a mask that repeats every seven positions, e.g. key 41 at
     * index 0 uses 41 xor 75 = 98; results are interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 75
          1 -> 50
          2 -> 21
          3 -> 8
          4 -> 19
          5 -> 54
          else -> 21
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
