/*
 * Contract for proposing a remote feed item for install through a slot, and for installing it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

interface FeedjetManager {
    val proposeInstallItem: Slot<RemoteFeedItem>

    suspend fun installFeedjet(tool: RemoteFeedItem)
}
