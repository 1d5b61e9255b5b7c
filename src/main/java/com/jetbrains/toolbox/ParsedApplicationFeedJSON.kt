/*
 * Bundles the generation time, included feed locations, feed items, services, patches and
 * properties of one feed into a single read-only value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

/**
 * As a data class, two instances are equal only when all six properties are equal, with the lists
 * compared element by element.
 */
data class ParsedApplicationFeedJSON(
  // json input data structures
  val feedGenerationTime: String,
  val includedFeeds: List<FeedLocation>,
  val feedItems: List<RemoteFeedItem>,
  val services: List<ServiceInfo>,
  val patches: List<RemotePatchItem>,
  val properties: FeedProperties
)
