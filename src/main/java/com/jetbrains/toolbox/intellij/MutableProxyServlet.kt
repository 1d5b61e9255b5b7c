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

  val handlers = CopyOnWriteArrayList<PluginRepositoryHandler>()

  override fun createLogger(): Logger {
    return Log.getLogger(javaClass)
  }

  override fun onProxyRewriteFailed(clientRequest: HttpServletRequest, proxyResponse: HttpServletResponse) {
    val infoUnavailable = clientRequest.getAttribute(decodedStrings[17]) != null

    if (infoUnavailable) {
      sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_SERVICE_UNAVAILABLE)
    } else {
      sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_NOT_ACCEPTABLE)
    }
  }

  override fun rewriteTarget(clientRequest: HttpServletRequest): String? {
    val rewrite = handlers.asSequence().mapNotNull { handler ->
      handler.mapUrl(clientRequest.requestURI)?.let { it to handler }
    }.firstOrNull()

    if (rewrite == null) {
      org.tinylog.Logger.warn { decodedStrings[13] + "${clientRequest.method} ${clientRequest.requestURI}" }
      return null
    }

    val (target, handler) = rewrite

    val tracer = durationTracer

    val authToken = try {
      handler.authToken
    } catch (t: Throwable) {
      clientRequest.setAttribute(decodedStrings[9], true)
      org.tinylog.Logger.warn(t) { decodedStrings[8] + "$handler" + decodedStrings[22] + t.message }
      return null
    }

    if (authToken != null) clientRequest.setAttribute(decodedStrings[3], authToken)

    org.tinylog.Logger.info {
      val tokenInfo = if (authToken != null) decodedStrings[5] + "${tracer()}" else decodedStrings[14]
      decodedStrings[24] + "${clientRequest.method} ${clientRequest.requestURI}" + decodedStrings[21] +
          "$target " + tokenInfo + "${handler.feedItemInfo}"
    }

    org.tinylog.Logger.debug {
      buildString {
        append(decodedStrings[15] + "${clientRequest.method}" + decodedStrings[28] + "${handler.feedItemInfo}" + decodedStrings[18])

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
      val strings = Array(30) { "" }
      var index = 0
      for ((key, data, firstLength) in listOf(Triple(103, "", ' '.code), Triple(106, "", 2))) {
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

    private fun toCharArrayXor(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) cs[0] = (cs[0].code xor 0x25).toChar()
      return cs
    }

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
