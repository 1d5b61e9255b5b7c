/*
 * Answers OkHttp authentication challenges. If a challenge uses the scheme in STRINGS[0], a
 * username is configured and the request lacks the STRINGS[3] header, it retries the request with
 * basic credentials. Otherwise it reports the proxy's host and port to the settings manager and
 * returns null, which makes OkHttp stop retrying. String constants come from a table that the
 * companion object decodes once.
 */
package com.jetbrains.toolbox

import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/** Custom implementation of the [Authenticator] that adds proxy credentials or signals that they are required */
class ProxyAuthenticator(private val settingsManager: SettingsManager) : Authenticator {
  override fun authenticate(route: Route?, response: Response): Request? =
    when {
      // The header check ends repeated retries: once credentials were sent and refused, the
      // request already carries the header, so control falls to the else branch.
      response.challenges().any { it.scheme.equals(STRINGS[0], ignoreCase = true) } &&
        settingsManager.settings.value.proxy.auth.username.isNotEmpty() && response.request.header(STRINGS[3]) == null -> {
        response.request.addProxyAuthorizationHeader()
      }
      else -> {
        val proxyAddress = route?.proxy?.address()
        val host = (proxyAddress as? InetSocketAddress)?.hostName
        val port = (proxyAddress as? InetSocketAddress)?.port

        // runBlocking holds this OkHttp thread until the suspend call finishes; host and port
        // appear as null when the route or its address is missing.
        runBlocking { settingsManager.proxyCredentialsRequired("${host}:${port}") }
        null
      }
    }

  private fun Request.addProxyAuthorizationHeader(): Request {
    val userName = settingsManager.settings.value.proxy.auth.username

    // An empty username leaves the request unchanged, so no empty credentials are sent.
    if (userName.isEmpty()) return this
    val credentials = Credentials.basic(userName, settingsManager.proxyPassword)

    return this
      .newBuilder()
      .header(STRINGS[3], credentials)
      .build()
  }

  private companion object {
    private val STRINGS: Array<String> = unpackStrings()

    /** Rebuilds the string table from its encoded, length-prefixed segments. */
    private fun unpackStrings(): Array<String> {
      val table = ArrayList<String>(4)
      // Segments from both blobs are appended in call order, so table indices follow that order.
      unpackSegments("^(Q(e\u0001Q", 5, 98, table)
      unpackSegments("n\u0013s\u0004r\u0006@\\|V\u0002u\u0011K\u0018GB\u0002t\u0011W", 1, 93, table)
      return table.toTypedArray()
    }

    private fun unpackSegments(blob: String, firstLength: Int, key: Int, table: MutableList<String>) {
      var offset = 0
      var length = firstLength
      while (true) {
        table.add(decode(key, mask(blob.substring(offset, offset + length))))
        offset += length
        if (offset >= blob.length) return
        // Each following segment is prefixed by its length
        length = blob[offset].code
        offset++
      }
    }

    private fun mask(segment: String): CharArray {
      val chars = segment.toCharArray()
      // Only a one-character segment gets this extra xor before decoding; longer segments pass
      // through unchanged.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x60).toChar()
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The salt cycles with index modulo 7; for example, index 8 takes the same salt as index
        // 1.
        val salt = when (index % 7) {
          0 -> 126
          1 -> 43
          2 -> 64
          3 -> 35
          4 -> 100
          5 -> 44
          else -> 96
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      // intern returns the canonical String instance for these contents.
      return String(chars).intern()
    }
  }
}
