/*
 * Signs in to a JetBrains account and keeps the IntelliJ user id in step with it. initiateLogin
 * fetches the OAuth addresses, falling back to built-in ones on any error, records the token
 * address for later refreshes, and starts the flow. handle builds the account from the id token's
 * claims, stores it, writes the IntelliJ user id and ends the login. logout also clears the
 * IntelliJ user id. tokenUrl is the state shared between login and refresh, so a refresh posts
 * wherever the latest login got its token.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.idTokenClaims
import com.jetbrains.toolbox.analytics.EventAccount
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import java.net.URI
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger

class JetBrainsAccountProviderImpl(
    clientProvider: ClientProvider,
    keychain: Keychain,
    downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    statisticsManager: StatisticsManager,
    notifications: Notifications,
    private val timeProvider: TimeProvider,
    private val accountConfig: JetBrainsAccountConfig,
    private val preferenceManager: IntellijPreferenceManager,
) : AccountProviderImpl<JetBrainsAccount, OAuthSecureToken>(
    serviceName = JBA_SERVICE,
    accountNameV1 = "jba-accounts",
    tokenNameV1 = "jba-token",
    tokenSerializer = OAuthSecureToken.serializer(),
    keychain = keychain,
    downloadManager = downloadManager,
    osIntegrationManager = osIntegrationManager,
    notifications = notifications,
    statisticsManager = statisticsManager,
    eventAccount = EventAccount.JetBrainsAccount,
    timeProvider = timeProvider,
    clientProvider = clientProvider
) {
    /**
     * Volatile so a refresh on another thread sees the address a login wrote. Refreshes made
     * before any login in this instance use the fallback token address.
     */
    @Volatile
    private var tokenUrl: String = accountConfig.fallbackUrls.tokenUrl

    suspend fun initiateLogin() {
        // Any exception from the fetch is logged as a warning, and the fallback addresses are used
        // instead.
        val urls = try {
            accountConfig.fetchOAuthUrls()
        } catch (e: Exception) {
            Logger.warn("The account config was not read (${e.message}); the fallback addresses are used")
            accountConfig.fallbackUrls
        }
        // Set before the flow starts, so later refreshes post to the same token address this login
        // uses.
        tokenUrl = urls.tokenUrl
        initiateLogin(
            AuthConfiguration(
                headers = mapOf(
                    "redirect_uri" to urls.redirectUri,
                    "response_type" to "code",
                    "scope" to JBAConstants.JBA_OAUTH_SCOPES.joinToString(" "),
                ),
                query = mapOf("client_id" to accountConfig.getOAuthClientId()),
                authorizationEndpoint = urls.authUrl,
                tokenEndpoint = urls.tokenUrl,
                audience = accountConfig.getJbaBaseUrl(),
                clientAuth = null,
                redirectPath = URI(urls.redirectUri).path
            )
        )
    }

    /**
     * Reads tokenUrl at call time, so it follows the latest login.
     */
    override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration = RefreshConfiguration(
        tokenUrl,
        mapOf("grant_type" to "refresh_token", "client_id" to accountConfig.getOAuthClientId()),
        null,
        RefreshConfiguration.ContentType.FORM_URL_ENCODED
    )

    override fun updateToken(previousToken: OAuthSecureToken, newToken: OAuth2Token): OAuthSecureToken =
        previousToken.updateFrom(newToken)

    override fun updateAccountTimestamp(account: JetBrainsAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?) =
        account.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val claims = token.idTokenClaims()
        val account = JetBrainsAccount(
            id = claims.getValue("sub").jsonPrimitive.content,
            email = claims["email"]?.jsonPrimitive?.content.orEmpty(),
            lastRefreshedAt = timeProvider.nowInSeconds(),
            refreshExpiresIn = token.refreshExpiresIn
        )
        add(account, OAuthSecureToken(token), authConfig)
        // Runs after add, so the IntelliJ id is written only for a stored account; a missing id
        // token passes an empty string.
        preferenceManager.setIntelliJUserId(account.id, token.idToken.orEmpty())
        cancelLogin()
    }

    override fun logout(accountId: String) {
        // The base logout runs first; the IntelliJ user id is then cleared whatever account id was
        // given.
        super.logout(accountId)
        preferenceManager.removeIntelliJUserId()
    }

    /**
     * Returns null, rather than throwing, for other account kinds.
     */
    override fun tryCast(account: Account): JetBrainsAccount? = account as? JetBrainsAccount

    companion object {
        const val JBA_SERVICE = "Account"
    }
}
