/*
 * Loads the signed-in user's profile and organization from a Space instance's HTTP API, using the
 * OAuth token's authorization header, and maps the JSON fields into SpaceDetails.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Upper bound on response size, passed to every download.
 */
private const val MAX_DOWNLOAD_SIZE = 5L * 1024 * 1024 // 5Mb

data class SpaceDetails(
    val firstName: String,
    val lastName: String,
    val username: String,
    val organizationName: String,
    val organizationLogoUrl: String?,
)

class SpaceDetailsProvider(private val downloadManager: DownloadManager) {

    /**
     * Makes two requests in sequence. Missing name parts become empty strings, and a missing
     * logoUrl, or one that is JSON null, becomes null. A missing username or organization name
     * makes getValue throw NoSuchElementException.
     */
    suspend fun provide(token: OAuthSecureToken, instanceUrl: String): SpaceDetails {
        val profile = get("$instanceUrl/api/http/team-directory/profiles/me", token)
        val organization = get("$instanceUrl/api/http/organization", token)
        val name = profile["name"]?.jsonObject
        return SpaceDetails(
            firstName = name?.get("firstName")?.jsonPrimitive?.content.orEmpty(),
            lastName = name?.get("lastName")?.jsonPrimitive?.content.orEmpty(),
            username = profile.getValue("username").jsonPrimitive.content,
            organizationName = organization.getValue("name").jsonPrimitive.content,
            organizationLogoUrl = organization["logoUrl"]?.jsonPrimitive?.contentOrNull,
        )
    }

    private suspend fun get(url: String, token: OAuthSecureToken): JsonObject {
        val (result, body) = downloadManager.createSession().getAsync(url, MAX_DOWNLOAD_SIZE, authorization = token.authorizationHeader)
        // Any result other than Downloaded throws, with the URL and result in the message.
        if (result !is DownloadResult.Downloaded) throw IllegalStateException("$url did not answer: $result")
        // Decodes the body as UTF-8. The jsonObject call throws if the top-level JSON value is not
        // an object.
        return Json.parseToJsonElement(body.decodeToString()).jsonObject
    }
}
