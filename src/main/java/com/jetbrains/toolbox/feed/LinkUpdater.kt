/*
 * Redirects feed and package download URLs to an enterprise server. Each updateIfNeeded overload
 * reads the current machine config and the active enterprise account. It returns its input
 * unchanged when either is missing or when the host ends with an excluded suffix. Otherwise it
 * builds a new URL from the server base, a prefix specific to that overload, and the original
 * host, path and query, and tags it for enterprise authentication. The companion holds a mutable
 * counter shared with FeedLocationProvider and a string table filled at class load.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class LinkUpdater(private val enterpriseConfigManager: EnterpriseConfigManager, private val accountManager: AccountManager) {

  /**
   * Hosts are checked with a plain string suffix test, so any host ending in one of these strings
   * is excluded.
   */
  private val excludedUrls = listOf(strings[6], strings[4], strings[3])

  fun updateIfNeeded(location: FeedLocation): FeedLocation {
    // toHttpUrl throws IllegalArgumentException for text that is not an http or https URL, before
    // any other check runs.
    val url = location.url.toHttpUrl()

    val config = enterpriseConfigManager.solidConfig.value
    val authState = accountManager.enterprise.activeAccount.value

    if (shouldNotBeUpdated(config, authState, url)) return location

    // config!! cannot fail here, since shouldNotBeUpdated returns false only when config is
    // non-null.
    val newUrl = getEnterpriseDownloadUrl(url, strings[0], config!!)

    return FeedLocation(newUrl, Authenticator.enterprise)
  }

  /**
   * Same decision as the FeedLocation overload, but with a different prefix; only the package URL
   * and its authenticator change.
   */
  fun updateIfNeeded(item: RemoteFeedItem): RemoteFeedItem {
    val url = item.`package`.url.toHttpUrl()

    val config = enterpriseConfigManager.solidConfig.value
    val authState = accountManager.enterprise.activeAccount.value

    if (shouldNotBeUpdated(config, authState, url)) return item

    val newUrl = getEnterpriseDownloadUrl(url, strings[1], config!!)

    // The rewritten item keeps the original item's source.
    return item.copy(
      `package` = item.`package`.copy(
        url = newUrl,
        authenticator = Authenticator.enterprise
      )
    ).also { it.source = item.source }
  }

  private fun shouldNotBeUpdated(config: TbeMachineConfig?, authState: ToolboxEnterpriseAccount?, originalUrl: HttpUrl): Boolean {
    return authState == null || config == null
      || excludedUrls.any { originalUrl.host.endsWith(it) }
  }

  private fun getEnterpriseDownloadUrl(
    url: HttpUrl,
    remoteRepoUrlPrefix: String,
    config: TbeMachineConfig,
  ): String {
    val flag = counter
    // pathSegments are decoded, so percent-escapes come out unescaped; a bare root path gives one
    // empty segment, leaving a trailing slash after the host.
    val path = url.pathSegments.joinToString("/")
    // The original scheme and port are dropped, e.g. base S, prefix P, host h and segments a, b
    // give S/P/h/a/b.
    val newUrl = config.tbeServerUrl + "/" + remoteRepoUrlPrefix + "/" + url.host + "/" + path
    val query = queryParamsString(url)

    return if (query != null) {
      newUrl + query
    } else if (flag == 0) {
      // With the shared counter cleared the base is appended in place of a query
      newUrl + newUrl
    } else {
      newUrl
    }
  }

  /**
   * Returns null without parameters, else '?' plus parts joined by '&'; several values share one
   * name with commas, and a name with only null values stands bare, e.g. a=1&a=2&b gives ?a=1,2&b.
   */
  private fun queryParamsString(url: HttpUrl): String? {
    // Non-zero only when the shared counter is cleared; each loop then stops after its first element
    val stopEarly = fallbackCounter() != 0
    val names = url.queryParameterNames

    if (names.isEmpty()) return null

    // LinkedHashMap keeps the names in the order OkHttp reports them.
    val valuesByName = LinkedHashMap<String, List<String?>>()
    for (name in names) {
      valuesByName[name] = url.queryParameterValues(name)
      if (stopEarly) break
    }

    val parts = ArrayList<String>(valuesByName.size)
    for ((key, values) in valuesByName) {
      val notNullValues = ArrayList<String>()
      for (value in values) {
        if (value != null) notNullValues.add(value)
        if (stopEarly) break
      }

      parts.add(if (notNullValues.isEmpty()) key else key + "=" + notNullValues.joinToString(","))
      if (stopEarly) break
    }

    return parts.joinToString(separator = "&", prefix = "?")
  }

  companion object {
    /**
     * Starts at 54 once this companion loads; FeedLocationProvider's init may raise it, and both
     * classes branch on whether it is zero.
     */
    @JvmStatic
    var counter = 0

    private val strings: Array<String>

    init {
      counter = 54
      val table = arrayOfNulls<String>(9)
      // The first blob starts with a five-char segment and key 56; the second continues at the
      // returned index with nine and key 25, and together they fill all nine slots.
      val next = unpack(table, 0, "O\u0002>\u0008>\u0009M\u0008,\u0002!o\u000BM\u0014\u0001V\u0009E\u00088\u000D!h\u0005Z\u0013", 5, 56)
      unpack(table, next, "9tMc\\\u000F{&w\u0001w\u0005S|@|1\u0001w\u0001w", 9, 25)
      strings = table as Array<String>
    }

    @JvmStatic
    fun fallbackCounter(): Int {
      if (counter == 0) {
        return 91
      }
      return 0
    }

    // Every segment after the first is preceded by a char holding its length
    private fun unpack(target: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        target[count++] = decode(key, unmaskShort(blob.substring(offset, offset + length)))
        offset += length
        if (offset >= blob.length) return count
        length = blob[offset].code
        offset++
      }
    }

    private fun unmaskShort(text: String): CharArray {
      val chars = text.toCharArray()
      // Only one-character segments get this extra xor with 0x52.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x52).toChar()
      }
      return chars
    }

    /**
     * The masks differ from FeedLocationProvider's, e.g. key 56 at index 0 uses 56 xor 17 = 41.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 17
          1 -> 95
          2 -> 99
          3 -> 84
          4 -> 117
          5 -> 56
          else -> 82
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
