/*
 * Connects the Space OAuth login and token refresh to the shared account provider base class,
 * passing up the keychain names, token serializer and analytics tag. initiateLogin turns an
 * instance URL into an AuthConfiguration aimed at that instance's authorization and token
 * endpoints. When a token arrives, handle reads the instance URL from authState and fetches
 * profile and organization data through SpaceDetailsProvider. It then stores the account and token
 * with add and ends the login with cancelLogin. For refreshes, createRefreshConfiguration
 * describes the request, and updateToken and updateAccountTimestamp fold the response back into
 * the stored token and account.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.analytics.EventAccount
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.Base64

internal class SpaceAccountProviderImpl(
    clientProvider: ClientProvider,
    keychain: Keychain,
    downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    statisticsManager: StatisticsManager,
    notifications: Notifications,
    private val timeProvider: TimeProvider,
    private val spaceDetailsProvider: SpaceDetailsProvider
) : AccountProviderImpl<SpaceAccount, OAuthSecureToken>(
    serviceName = SPACE,
    accountNameV1 = SPACE_ACCOUNT_NAME_V1,
    tokenNameV1 = SPACE_TOKEN_NAME_V1,
    tokenSerializer = OAuthSecureToken.serializer(),
    keychain = keychain,
    downloadManager = downloadManager,
    osIntegrationManager = osIntegrationManager,
    notifications = notifications,
    statisticsManager = statisticsManager,
    eventAccount = EventAccount.Space,
    timeProvider = timeProvider,
    clientProvider = clientProvider
), SpaceAccountProvider {

    private val encoder = Base64.getEncoder()

    /**
     * HTTP Basic client credentials, formed as "Basic " plus the UTF-8 Base64 of
     * "clientId:clientSecret". They are built once and reused as clientAuth for login and as the
     * authorization for refresh requests.
     */
    private val appAuth: String = "Basic " + String(
        encoder.encode(
            "${SpaceAccountConstants.CLIENT_ID}:${SpaceAccountConstants.CLIENT_SECRET}".toByteArray(Charsets.UTF_8)
        ),
        Charsets.UTF_8
    )

    /**
     * Refresh is a form-URL-encoded request to the access-token path under the account's own
     * instanceUrl, so each account refreshes against the instance it signed in to. The fixed
     * parameters are the refresh-token grant type and the client id.
     */
    override fun createRefreshConfiguration(account: SpaceAccount): RefreshConfiguration =
        RefreshConfiguration(
            "${account.instanceUrl}$ACCESS_TOKEN_ENDPOINT_PATH",
            mapOf(
                GRANT_TYPE to GRANT_TYPE_REFRESH_TOKEN,
                CLIENT_ID_PARAM to SpaceAccountConstants.CLIENT_ID
            ),
            appAuth,
            RefreshConfiguration.ContentType.FORM_URL_ENCODED
        )

    /**
     * The new OAuth2Token is merged into the previous token by updateFrom instead of replacing it.
     */
    override fun updateToken(previousToken: OAuthSecureToken, newToken: OAuth2Token): OAuthSecureToken {
        return previousToken.updateFrom(newToken)
    }

    override fun updateAccountTimestamp(
        account: SpaceAccount,
        lastRefreshedAt: Long,
        refreshExpiresIn: Long?
    ): SpaceAccount {
        // copy keeps every other account field and changes only the refresh timing.
        return account.copy(
            lastRefreshedAt = lastRefreshedAt,
            refreshExpiresIn = refreshExpiresIn
        )
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val secureToken = OAuthSecureToken(token)
        // If authState holds no instance URL, the token is dropped without storing anything and
        // without calling cancelLogin.
        val instanceUrl = authState.value ?: return

        // Two network calls happen here. If either fails, the exception propagates before add, so
        // no account is stored.
        val spaceDetails = spaceDetailsProvider.provide(secureToken, instanceUrl)

        add(
            account = SpaceAccount(
                firstName = spaceDetails.firstName,
                lastName = spaceDetails.lastName,
                username = spaceDetails.username,
                organizationName = spaceDetails.organizationName,
                organizationLogoUrl = spaceDetails.organizationLogoUrl,
                instanceUrl = instanceUrl,
                lastRefreshedAt = timeProvider.nowInSeconds(),
                refreshExpiresIn = token.refreshExpiresIn
            ),
            secureToken,
            authConfig
        )
        // Reached only after add returns, so the login state is cleared only after a successful
        // store.
        cancelLogin()
    }

    override fun initiateLogin(instanceUrl: String) {
        // Carries the redirect URI, the authorization-code response type, both scopes joined by
        // SCOPE_SEPARATOR, and the request-credentials setting.
        val headers = mapOf(
            REDIRECT_URI_PARAM to SpaceAccountConstants.REDIRECT_URI,
            RESPONSE_TYPE to RESPONSE_TYPE_CODE,
            SCOPE to listOf(
                SpaceAccountConstants.GLOBAL_SCOPE,
                SpaceAccountConstants.ORGANIZATION_SCOPE
            ).joinToString(SCOPE_SEPARATOR),
            REQUEST_CREDENTIALS to REQUEST_CREDENTIALS_DEFAULT,
        )

        // Both endpoints are the raw instanceUrl with a path appended, so a trailing slash on the
        // input would produce a double slash. The instanceUrl also serves as the audience.
        initiateLogin(
            AuthConfiguration(
                headers = headers,
                query = mapOf(
                    ACCESS_TYPE to ACCESS_TYPE_OFFLINE,
                    CLIENT_ID_PARAM to SpaceAccountConstants.CLIENT_ID
                ),
                authorizationEndpoint = "$instanceUrl$AUTHORIZATION_ENDPOINT_PATH",
                tokenEndpoint = "$instanceUrl$TOKEN_ENDPOINT_PATH",
                audience = instanceUrl,
                clientAuth = appAuth,
                redirectPath = SpaceAccountConstants.REDIRECT_PATH
            )
        )
    }

    /**
     * Returns null for any account that is not a SpaceAccount.
     */
    override fun tryCast(account: Account): SpaceAccount? = account as? SpaceAccount
}
