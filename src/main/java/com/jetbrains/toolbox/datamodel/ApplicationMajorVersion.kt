package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** The major version line of a feed entry ("2023.2"); [order] sorts the lines. */
@Serializable
data class ApplicationMajorVersion(val name: String = "", val order: Int = 0) {
  fun isValid(): Boolean = name.isNotBlank() && order > 0

  companion object {
    val MAX = ApplicationMajorVersion("MAX", Int.MAX_VALUE)
  }
}
