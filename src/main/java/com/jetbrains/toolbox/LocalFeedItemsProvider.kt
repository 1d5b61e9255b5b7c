/*
 * Exposes local, detected and installing feed items as state flows. It also derives placeholder
 * local items for installs whose channel directory has no local item yet.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.coroutines.flow.StateFlow

interface LocalFeedItemsProvider {

    fun getLocalItems(): StateFlow<List<LocalFeedItem>>
    fun getDetectedItems(): StateFlow<List<LocalFeedItem>>

    fun getInstallingItems(): StateFlow<Map<LocalChannel, RemoteFeedItem>>

    fun getLocalInstallingItems(): List<LocalFeedItem> {
        // installing items whose channel is not already among the local items
        return getInstallingItems().value.filterNot { channelAndItem ->
            getLocalItems().value.any { it.channel.channelDirectory == channelAndItem.key.channelDirectory }
        }.map {
            // Both path arguments below are this absolute path of the build inside the channel
            // directory.
            val absolutePath = (it.key.channelDirectory / it.value.build).absolutePath
            LocalFeedItem.localApplication(it.value.toJson(), absolutePath, absolutePath, it.key)
        }
    }
}
