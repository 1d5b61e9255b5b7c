package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.Serializable

@Serializable
data class OAuthSecureToken(val token: OAuth2Token) : SecureAccountToken {
  override val authorizationHeader: String get() = "Bearer ${token.accessToken}"

  /**
   * A token without expiresIn never counts as expiring. Example: issuedAt 1000, expiresIn 3600,
   * margin 60 gives true once now reaches 4540.
   */
  fun expiresWithin(now: Long, marginSeconds: Long): Boolean =
    token.expiresIn != null && token.issuedAt + token.expiresIn - marginSeconds <= now

  /** A refresh may answer without a refresh token or id token: the previous ones stay. */
  fun updateFrom(newToken: OAuth2Token): OAuthSecureToken = OAuthSecureToken(
    newToken.copy(refreshToken = newToken.refreshToken ?: token.refreshToken, idToken = newToken.idToken ?: token.idToken)
  )
}
