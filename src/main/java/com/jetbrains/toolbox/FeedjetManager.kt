package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/** Installs a tool from a link that names a feed document of one entry: proposes the entry, then installs it. */
interface FeedjetManager {
    /** The entry to propose; the UI asks the user and then calls [installFeedjet]. */
    val proposeInstallItem: Slot<RemoteFeedItem>

    suspend fun installFeedjet(tool: RemoteFeedItem)
}
