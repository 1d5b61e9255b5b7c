/*
 * Bundles the feed items, services, patch items and properties from one feed download into a
 * single immutable value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

data class ApplicationFeedDownloaderResult(val feedItems: List<RemoteFeedItem>,
                                           val services: List<ServiceInfo>,
                                           val patchItems: List<RemotePatchItem>,
                                           val properties: FeedProperties)
