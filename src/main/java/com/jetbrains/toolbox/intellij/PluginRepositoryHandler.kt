/*
 * Maps a proxied request path to a remote URL and supplies its token.
 */
package com.jetbrains.toolbox.intellij

interface PluginRepositoryHandler {
  fun mapUrl(requestUri: String): String?

  val authToken: String?

  val feedItemInfo: Any
}

data class IntelliJPluginsProxyInfo(val url: String)
