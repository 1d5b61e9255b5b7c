/*
 * Declares a lookup that resolves plugin info for a local IDE, possibly none.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem

interface IntelliJPluginsProxy {
  fun resolveLocalPlugins(localIde: LocalFeedItem): IntelliJPluginsProxyInfo?
}
