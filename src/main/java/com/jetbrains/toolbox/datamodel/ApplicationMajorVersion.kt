/*
 * Serializable major version made of a name and an ordering number.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ApplicationMajorVersion(val name: String = "", val order: Int = 0) {
  /**
   * The default instance, with a blank name and order 0, fails this check.
   */
  fun isValid(): Boolean = name.isNotBlank() && order > 0

  companion object {
    /**
     * MAX sorts above every other order.
     */
    val MAX = ApplicationMajorVersion("MAX", Int.MAX_VALUE)
  }
}
