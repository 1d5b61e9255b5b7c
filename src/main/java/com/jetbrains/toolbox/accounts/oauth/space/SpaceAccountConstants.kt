/*
 * Holds the fixed values for an OAuth authorization-code flow against a Space instance. These are
 * the client identity, the redirect URI that brings the browser back to the app, the scopes to
 * request, and the parameter names and values used to build the authorization and token requests.
 */
package com.jetbrains.toolbox.accounts.oauth.space

object SpaceAccountConstants {
    const val CLIENT_ID = "desktop-app"
    const val CLIENT_SECRET = "desktop-app-secret"
    const val REDIRECT_PATH = "/space/oauth"
    /**
     * REDIRECT_URI is built from REDIRECT_PATH at compile time, so changing the path changes both.
     */
    const val REDIRECT_URI = "jetbrains://accounts$REDIRECT_PATH"
    const val GLOBAL_SCOPE = "global:Profile.View"
    const val ORGANIZATION_SCOPE = "global:Organization.View"
}

const val SPACE = "Space"
const val SPACE_ACCOUNT_NAME_V1 = "space-accounts"
const val SPACE_TOKEN_NAME_V1 = "space-token"

const val AUTHORIZATION_ENDPOINT_PATH = "/oauth/auth"
const val TOKEN_ENDPOINT_PATH = "/oauth/token"
const val ACCESS_TOKEN_ENDPOINT_PATH = "/oauth/token"
const val GRANT_TYPE = "grant_type"
const val GRANT_TYPE_REFRESH_TOKEN = "refresh_token"
const val CLIENT_ID_PARAM = "client_id"
const val REDIRECT_URI_PARAM = "redirect_uri"
const val RESPONSE_TYPE = "response_type"
const val RESPONSE_TYPE_CODE = "code"
const val SCOPE = "scope"
/**
 * Requested scopes are joined with a single space into one scope parameter value.
 */
const val SCOPE_SEPARATOR = " "
const val REQUEST_CREDENTIALS = "request_credentials"
const val REQUEST_CREDENTIALS_DEFAULT = "default"
const val ACCESS_TYPE = "access_type"
const val ACCESS_TYPE_OFFLINE = "offline"
