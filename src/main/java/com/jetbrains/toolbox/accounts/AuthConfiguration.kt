package com.jetbrains.toolbox.accounts

/**
 * One sign-in: [headers] and [query] are the parameters of the authorization request, [clientAuth] the Authorization
 * value of the token requests, [audience] the server signed in to, [redirectPath] the path of the `jetbrains://`
 * redirect that brings the code back.
 */
data class AuthConfiguration(
  val headers: Map<String, String>,
  val query: Map<String, String>,
  val authorizationEndpoint: String,
  val tokenEndpoint: String,
  val audience: String,
  val clientAuth: String?,
  val redirectPath: String,
)

/** How an account's token is refreshed: the provider adds the refresh token to [params]. */
class RefreshConfiguration(
  val url: String,
  val params: Map<String, String>,
  val authorization: String?,
  val contentType: ContentType,
) {
  enum class ContentType { FORM_URL_ENCODED, JSON }
}
