package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

/** The builds the enterprise server allows on this machine; feed entries of other builds are left out. */
@Serializable
data class FeedFilter(val tools: List<AllowedTool>) {
  @Serializable
  data class AllowedTool(val appType: String, val build: String)
}
