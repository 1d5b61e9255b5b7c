/*
 * Pairs a directory with the file name of its recent-projects list.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJConfiguration(
  val directory: String,
  val recentProjectsFilename: String,
)
