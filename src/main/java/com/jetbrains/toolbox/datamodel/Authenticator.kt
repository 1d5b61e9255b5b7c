/*
 * Names an authentication source and token type for downloads; the two fixed instances cover the
 * account case and the enterprise case.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Authenticator(val source: String, val tokenType: String) {
  companion object {
    val JBA = Authenticator("jba", "access")
    val enterprise = Authenticator("enterprise", "bearer")
  }
}
