/*
 * Holds what an OAuth sign-in needs (parameters, endpoints, audience, redirect path) and what a
 * token refresh posts, with its body encoding.
 */
package com.jetbrains.toolbox.accounts

data class AuthConfiguration(
  val headers: Map<String, String>,
  val query: Map<String, String>,
  val authorizationEndpoint: String,
  val tokenEndpoint: String,
  val audience: String,
  val clientAuth: String?,
  val redirectPath: String,
)

class RefreshConfiguration(
  val url: String,
  val params: Map<String, String>,
  val authorization: String?,
  val contentType: ContentType,
) {
  enum class ContentType { FORM_URL_ENCODED, JSON }
}
