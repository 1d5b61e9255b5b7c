package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.datamodel.OAuth2Token

/** One sign-in with the authorization code and PKCE: the address the browser opens, then the code's exchange. */
interface OAuth2Client {
  val authConfiguration: AuthConfiguration

  /** The authorization request, with the state and the code challenge of this sign-in. */
  fun authorizationUrl(): String

  /** Exchanges the redirect's [code] for a token; throws when [state] is not this sign-in's or the server refuses. */
  suspend fun exchange(session: DownloadSession, code: String, state: String?): OAuth2Token
}
