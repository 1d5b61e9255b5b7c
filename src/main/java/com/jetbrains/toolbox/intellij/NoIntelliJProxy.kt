/*
 * A no-op proxy that returns null for every local IDE.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem

object NoIntelliJProxy : IntelliJPluginsProxy {
  override fun resolveLocalPlugins(localIde: LocalFeedItem): IntelliJPluginsProxyInfo? = null
}
