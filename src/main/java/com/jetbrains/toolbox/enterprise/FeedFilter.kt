/*
 * Serializable list of allowed tools, each given by application type and build.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
data class FeedFilter(val tools: List<AllowedTool>) {
  @Serializable
  data class AllowedTool(val appType: String, val build: String)
}
