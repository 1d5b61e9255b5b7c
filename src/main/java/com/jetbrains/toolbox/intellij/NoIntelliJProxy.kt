package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem

object NoIntelliJProxy : IntelliJPluginsProxy {
  override fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo? = null
}
