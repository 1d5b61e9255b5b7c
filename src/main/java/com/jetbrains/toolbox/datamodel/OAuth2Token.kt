package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** [issuedAt] (epoch seconds) is set when it arrives, so that its expiry can be told. */
@Serializable
data class OAuth2Token(
  @SerialName("access_token") val accessToken: String,
  @SerialName("token_type") val tokenType: String = "Bearer",
  @SerialName("expires_in") val expiresIn: Long? = null,
  @SerialName("refresh_token") val refreshToken: String? = null,
  @SerialName("refresh_expires_in") val refreshExpiresIn: Long? = null,
  @SerialName("id_token") val idToken: String? = null,
  val issuedAt: Long = 0,
)
