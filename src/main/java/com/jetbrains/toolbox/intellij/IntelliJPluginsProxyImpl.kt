package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.download.getTokenOrThrow
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.tinylog.kotlin.Logger

class IntelliJPluginsProxyImpl(private val accountManager: AccountManager) : IntelliJPluginsProxy {
  private val servlet = MutableProxyServlet()
  private val server = Server()
  private val connector = ServerConnector(server).apply { host = "127.0.0.1" }

  init {
    server.addConnector(connector)
    server.handler = ServletContextHandler().apply { addServlet(ServletHolder(servlet), "/*") }
    server.start()
    Logger.info("Plugin repository proxy on http://127.0.0.1:${connector.localPort}/")
  }

  val port: Int get() = connector.localPort

  override fun resolveLocalPlugins(localIde: LocalFeedItem): IntelliJPluginsProxyInfo? {
    val authenticator = localIde.feedItem.`package`.authenticator ?: return null
    val handler = Handler(localIde, authenticator)
    // Dropping any handler with the same prefix first keeps one per tool and channel when the
    // installed list arrives again.
    servlet.handlers.removeIf { it is Handler && it.prefix == handler.prefix }
    servlet.handlers.add(handler)
    return IntelliJPluginsProxyInfo("http://127.0.0.1:$port${handler.prefix}")
  }

  fun stop() = server.stop()

  private inner class Handler(private val local: LocalFeedItem, private val authenticator: Authenticator) : PluginRepositoryHandler {
    val prefix = "/${local.applicationType}/${local.channelId}/"
    private val repository = local.feedItem.`package`.url.toHttpUrl().resolve("/").toString()

    // With prefix /T/C/, the request /T/C/plugins/list maps to repository + plugins/list; any
    // other path gives null.
    override fun mapUrl(requestUri: String): String? =
      if (requestUri.startsWith(prefix)) repository + requestUri.removePrefix(prefix) else null

    // Blocks the calling thread on each read until the account's authorization header is fetched.
    override val authToken: String
      get() = runBlocking { authenticator.getTokenOrThrow(accountManager).authorizationHeader }

    override val feedItemInfo: Any get() = " for $local"
  }
}
