package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** A lower [order] is more stable (0 is a release). */
@Serializable
data class ApplicationQuality(val name: String = "", val order: Int = 0) {
  /**
   * Strict: equal orders are not better.
   */
  fun isBetterThan(other: ApplicationQuality): Boolean = order < other.order

  /**
   * Unlike a major version, order 0 is valid here.
   */
  fun isValid(): Boolean = name.isNotBlank() && order >= 0

  companion object {
    val default = ApplicationQuality("Release", 0)
  }
}
