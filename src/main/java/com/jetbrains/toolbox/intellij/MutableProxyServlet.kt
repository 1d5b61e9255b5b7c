/*
 * Acts as a Jetty ProxyServlet that sends each request through the first registered
 * PluginRepositoryHandler whose mapUrl gives a target URL. rewriteTarget picks that handler,
 * fetches its auth token, may set request attributes and logs the routing. addProxyHeaders then
 * copies a string request attribute onto the outgoing request. When rewriting returns null, Jetty
 * calls onProxyRewriteFailed, which picks the error status.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.durationTracer
import java.util.concurrent.CopyOnWriteArrayList
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.eclipse.jetty.client.api.Request
import org.eclipse.jetty.proxy.ProxyServlet
import org.eclipse.jetty.util.log.Log
import org.eclipse.jetty.util.log.Logger

class MutableProxyServlet : ProxyServlet() {

  /**
   * Copy-on-write lets other threads add or remove handlers while requests iterate over a stable
   * snapshot. List order sets priority.
   */
  val handlers = CopyOnWriteArrayList<PluginRepositoryHandler>()

  override fun createLogger(): Logger {
    return Log.getLogger(javaClass)
  }

  override fun onProxyRewriteFailed(clientRequest: HttpServletRequest, proxyResponse: HttpServletResponse) {
    // Any non-null value selects 503; otherwise 406 is sent.
    val infoUnavailable = clientRequest.getAttribute(decodedStrings[17]) != null

    if (infoUnavailable) {
      sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_SERVICE_UNAVAILABLE)
    } else {
      sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_NOT_ACCEPTABLE)
    }
  }

  override fun rewriteTarget(clientRequest: HttpServletRequest): String? {
    // The lazy sequence stops at the first non-null mapUrl, so later handlers are not consulted.
    // Each pair keeps the target together with the handler that produced it.
    val rewrite = handlers.asSequence().mapNotNull { handler ->
      handler.mapUrl(clientRequest.requestURI)?.let { it to handler }
    }.firstOrNull()

    if (rewrite == null) {
      org.tinylog.Logger.warn { decodedStrings[13] + "${clientRequest.method} ${clientRequest.requestURI}" }
      return null
    }

    val (target, handler) = rewrite

    val tracer = durationTracer

    // If the token lookup fails, the code flags the request with an attribute, logs the error and
    // returns null, so the request is not proxied.
    val authToken = try {
      handler.authToken
    } catch (t: Throwable) {
      clientRequest.setAttribute(decodedStrings[9], true)
      org.tinylog.Logger.warn(t) { decodedStrings[8] + handler + decodedStrings[22] + t.message }
      return null
    }

    // A null token leaves this attribute unset.
    if (authToken != null) clientRequest.setAttribute(decodedStrings[3], authToken)

    org.tinylog.Logger.info {
      val tokenInfo = if (authToken != null) decodedStrings[5] + tracer() else decodedStrings[14]
      decodedStrings[24] + "${clientRequest.method} ${clientRequest.requestURI}" + decodedStrings[21] +
          "$target " + tokenInfo + handler.feedItemInfo
    }

    // Each value of a repeated header is appended separately. The final trims drop surrounding
    // whitespace, then leading or trailing commas.
    org.tinylog.Logger.debug {
      buildString {
        append(decodedStrings[15] + clientRequest.method + decodedStrings[28] + handler.feedItemInfo + decodedStrings[18])

        for (headerName in clientRequest.headerNames) {
          for (headerValue in clientRequest.getHeaders(headerName)) {
            append(headerName + decodedStrings[4] + headerValue + decodedStrings[26])
          }
        }
      }.trim().trim(',')
    }

    return target
  }

  override fun addProxyHeaders(clientRequest: HttpServletRequest, proxyRequest: Request) {
    (clientRequest.getAttribute(decodedStrings[19]) as? String)?.let {
      proxyRequest.header(decodedStrings[2], it)
    }
  }

  companion object {
    // Two blocks of length-prefixed chunks; the first block is decoded with key 103, the second with key 106
    private val decodedStrings: Array<String> = run {
      // The thirty slots are filled in order, and index keeps running from the first block into
      // the second.
      val strings = Array(30) { "" }
      var index = 0
      for ((key, data, firstLength) in listOf(Triple(103, "Ff?bO`oFf?bO`oFf?bO`oFf?bO`oFf?b\u0001c\u000D*>f'\u000D?+\u0011*f&\u000D#\u0017\u001B'g(\u000B#1E;` \u001A4l\u000A>f'6\")\u000E%", ' '.code), Triple(106, "\\f\u0014\u0011/k*O!o\u0012)t'\u0001`(\u00092?+\u0001`\u0001n\u0001n\u001B%)j.\u000B`!\u00092?%\u000A4o\u0012.zb\u001B/\$\u0003(?-\u0009`\u001E\u0016*j%\u0006.<H6m-\u00179a\u0012)t'\u0001\u0015!\u00070~+\u0003!-\u000A#\u0001n\u0001n\u0001n!()?2\u00035(\u000F(?0\u000A0 \u0015/k-\u001D9o\u000E'q&\u0003%=F p0O\u000F\u0011/k*\u00005;F'?6\u0000+*\u0008\u00084#n7\u000A3;F\u0001n\u001E\u0016*j%\u0006.<H6m-\u00179a\u0012)t'\u0001\u0015!\u00070~+\u0003!-\u000A#\u000B]fw'\u000E\$*\u00145%b\u0017\u0016*j%\u0006.<H6m-\u00179a\u00073k*;/\$\u0003(\u0001n\u0004F2pb\u0002\\f\u0001n\u000964p:\u0016)!\u0001f\u0001n\u0002Jf\u0001n\u0012F2pb\u001B(*F4z2\u00003&\u0012)m;\u0001n", 2))) {
        // The first chunk uses the given length. Each later chunk is preceded by one char whose
        // code is its length: with length 2, the chunk is data[0..2) and data[2] gives the next
        // length.
        var length = firstLength
        var pos = 0
        while (true) {
          strings[index++] = decodeString(key, toCharArrayXor(data.substring(pos, pos + length)))
          pos += length
          if (pos >= data.length) break
          length = data[pos].code
          pos++
        }
      }
      strings
    }

    /**
     * Only single-character chunks get an extra XOR with 0x25.
     */
    private fun toCharArrayXor(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) cs[0] = (cs[0].code xor 0x25).toChar()
      return cs
    }

    /**
     * Each char is XORed in place with the key and with a constant chosen by its position modulo
     * 7, and the result is interned.
     */
    private fun decodeString(i: Int, cs: CharArray): String {
      for (j in cs.indices) {
        val d = when (j % 7) {
          0 -> 12
          1 -> 44
          2 -> 117
          3 -> 40
          4 -> 5
          5 -> 42
          else -> 37
        }
        cs[j] = (i xor d xor cs[j].code).toChar()
      }
      return String(cs).intern()
    }
  }
}
