/*
 * Builds the authorization address, and trades a returned code and state for a token through a
 * download session.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.datamodel.OAuth2Token

interface OAuth2Client {
  val authConfiguration: AuthConfiguration

  fun authorizationUrl(): String

  suspend fun exchange(session: DownloadSession, code: String, state: String?): OAuth2Token
}
