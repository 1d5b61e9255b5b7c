package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Where an IDE keeps its configuration: its directory name under the config location and its recent projects file. */
@Serializable
data class IntelliJConfiguration(
  val directory: String,
  val recentProjectsFilename: String,
)
