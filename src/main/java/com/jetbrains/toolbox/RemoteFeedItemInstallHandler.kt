/*
 * Contract for testing whether a remote feed item is supported and installing it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

interface RemoteFeedItemInstallHandler {

  fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean

  suspend fun installFeedjetItem(feedItem: RemoteFeedItem)
}
