/*
 * Signs in to the enterprise server named in this machine's enterprise config and turns the
 * resulting token into an account. initiateLogin builds an AuthConfiguration from the server
 * address and passes it to the base class. handle, given a token and that configuration, keys the
 * account by the id token's sub claim, stores it with the token, and ends the login. A refresh
 * posts a form to the token path on the server the account recorded, and keeps the previous
 * refresh and id tokens when the answer omits them.
 */
package com.jetbrains.toolbox.accounts.oauth.enterprise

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
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.idTokenClaims
import com.jetbrains.toolbox.analytics.EventAccount
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.serialization.json.jsonPrimitive

class ToolboxEnterpriseAccountProviderImpl(
    clientProvider: ClientProvider,
    keychain: Keychain,
    downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    statisticsManager: StatisticsManager,
    notifications: Notifications,
    private val timeProvider: TimeProvider,
    private val enterpriseConfigManager: EnterpriseConfigManager,
) : AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
    serviceName = ENTERPRISE_SERVICE,
    accountNameV1 = "enterprise-accounts",
    tokenNameV1 = "enterprise-token",
    tokenSerializer = OAuthSecureToken.serializer(),
    keychain = keychain,
    downloadManager = downloadManager,
    osIntegrationManager = osIntegrationManager,
    notifications = notifications,
    statisticsManager = statisticsManager,
    eventAccount = EventAccount.Enterprise,
    timeProvider = timeProvider,
    clientProvider = clientProvider
) {
    fun initiateLogin() {
        // Trimming trailing slashes keeps the endpoints free of a double slash. With no server
        // configured, login fails at once with an IllegalStateException.
        val server = enterpriseConfigManager.solidConfig.value?.tbeServerUrl?.trimEnd('/')
            ?: throw IllegalStateException("This machine has no enterprise server")
        initiateLogin(
            AuthConfiguration(
                headers = mapOf("redirect_uri" to REDIRECT_URI, "response_type" to "code"),
                query = mapOf("client_id" to CLIENT_ID),
                authorizationEndpoint = "$server/api/oauth/authorize",
                tokenEndpoint = "$server$TOKEN_PATH",
                audience = server,
                clientAuth = null,
                redirectPath = REDIRECT_PATH
            )
        )
    }

    /**
     * The refresh uses the server saved on the account, not the current config.
     */
    override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount): RefreshConfiguration = RefreshConfiguration(
        "${account.serverUrl}$TOKEN_PATH",
        mapOf("grant_type" to "refresh_token", "client_id" to CLIENT_ID),
        null,
        RefreshConfiguration.ContentType.FORM_URL_ENCODED
    )

    /**
     * Keeps the old refresh and id tokens when the refresh answer lacks them.
     */
    override fun updateToken(previousToken: OAuthSecureToken, newToken: OAuth2Token): OAuthSecureToken =
        previousToken.updateFrom(newToken)

    override fun updateAccountTimestamp(account: ToolboxEnterpriseAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?) =
        account.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val account = ToolboxEnterpriseAccount(
            id = token.idTokenClaims().getValue("sub").jsonPrimitive.content,
            serverUrl = authConfig.audience,
            lastRefreshedAt = timeProvider.nowInSeconds(),
            refreshExpiresIn = token.refreshExpiresIn
        )
        // The account is stored before cancelLogin runs, so the login ends only once the account
        // exists.
        add(account, OAuthSecureToken(token), authConfig)
        cancelLogin()
    }

    /**
     * Returns null, rather than throwing, for other account kinds.
     */
    override fun tryCast(account: Account): ToolboxEnterpriseAccount? = account as? ToolboxEnterpriseAccount

    companion object {
        const val ENTERPRISE_SERVICE = "Enterprise"
        private const val CLIENT_ID = "desktop-app"
        private const val TOKEN_PATH = "/api/oauth/token"
        private const val REDIRECT_PATH = "/enterprise/oauth"
        /**
         * Built from REDIRECT_PATH, so the redirect URI and the configured path always agree.
         */
        private const val REDIRECT_URI = "jetbrains://accounts$REDIRECT_PATH"
    }
}
