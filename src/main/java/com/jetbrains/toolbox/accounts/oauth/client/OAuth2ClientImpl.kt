/*
 * Carries out an authorization-code sign-in with a code challenge. authorizationUrl puts the
 * configured headers and query entries, the state and the S256 challenge into the endpoint's
 * query. exchange checks the returned state, posts the code with its verifier, and stamps the
 * decoded token with the current time.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl

class OAuth2ClientImpl(
  private val state: String,
  private val codeVerifier: String,
  private val codeChallenge: String,
  private val timeProvider: TimeProvider,
  override val authConfiguration: AuthConfiguration,
) : OAuth2Client {

  override fun authorizationUrl(): String =
    authConfiguration.authorizationEndpoint.toHttpUrl().newBuilder().apply {
      (authConfiguration.headers + authConfiguration.query).forEach { (name, value) -> addQueryParameter(name, value) }
      addQueryParameter("state", state)
      addQueryParameter("code_challenge", codeChallenge)
      addQueryParameter("code_challenge_method", "S256")
    }.build().toString()

  override suspend fun exchange(session: DownloadSession, code: String, state: String?): OAuth2Token {
    // A null or different state is refused before any request is made.
    if (state != this.state) throw IllegalStateException("The sign-in's state does not match")
    val form = mapOf("grant_type" to "authorization_code", "code" to code, "code_verifier" to codeVerifier) +
      listOf("redirect_uri", "client_id").mapNotNull { name ->
        (authConfiguration.headers[name] ?: authConfiguration.query[name])?.let { name to it }
      }
    val (result, body) = session.post(authConfiguration.tokenEndpoint, form, authConfiguration.clientAuth)
    if (result !is DownloadResult.Downloaded) throw IllegalStateException("The token endpoint refused the code: $result")
    // issuedAt is set from the local clock, so an expiry check counts from receipt; unknown JSON
    // keys are ignored.
    return json.decodeFromString<OAuth2Token>(body.decodeToString()).copy(issuedAt = timeProvider.nowInSeconds())
  }

  private companion object {
    val json = Json { ignoreUnknownKeys = true }
  }
}
