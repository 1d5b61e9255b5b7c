package com.jetbrains.toolbox.intellij

/** A plugin repository reached through the proxy: which requests go to it, and the token it needs. */
interface PluginRepositoryHandler {
  /** The repository's address for a request to the proxy, or null when the request is not for it. */
  fun mapUrl(requestUri: String): String?

  /** The value of the Authorization header the repository needs, or null; throws when the token cannot be had. */
  val authToken: String?

  /** What the log says the repository is for. */
  val feedItemInfo: Any
}

/** The proxy's address that an IDE reaches its plugin repository through. */
data class IntelliJPluginsProxyInfo(val url: String)
