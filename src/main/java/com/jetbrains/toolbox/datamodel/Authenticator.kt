package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Which account's token a download needs: [source] names the account kind, [tokenType] the token. */
@Serializable
data class Authenticator(val source: String, val tokenType: String) {
  companion object {
    val JBA = Authenticator("jba", "access")
    val enterprise = Authenticator("enterprise", "bearer")
  }
}
