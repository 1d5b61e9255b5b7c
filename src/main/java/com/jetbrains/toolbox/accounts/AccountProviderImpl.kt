/*
 * Keeps one service's signed-in accounts and their tokens in the keychain and drives OAuth sign-in
 * and token refresh. initiateLogin stores a client and opens the authorization URL. The browser
 * redirect then reaches handle(uri), which exchanges the code and passes the token to the
 * subclass's handle. The account list lives in storedAccounts and is written to the keychain under
 * accountNameV1 by saveAccounts, while each token is stored under its account id. add and
 * getToken, including its refresh, run under tokenLock, so they do not interleave with each other.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.analytics.EventAccount
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.keychain.resetInKeychain
import com.jetbrains.toolbox.manager.StatisticsManager
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

abstract class AccountProviderImpl<A : Account, T : SecureAccountToken>(
    private val serviceName: String,
    private val accountNameV1: String,
    @Suppress("unused") private val tokenNameV1: String,
    private val tokenSerializer: KSerializer<T>,
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val notifications: Notifications,
    @Suppress("unused") private val statisticsManager: StatisticsManager,
    @Suppress("unused") private val eventAccount: EventAccount,
    private val timeProvider: TimeProvider,
    private val clientProvider: ClientProvider,
) : AccountProvider<A, T>, ProtocolHandler {

    /**
     * Read once at construction; it is empty when the keychain has nothing or the stored list
     * cannot be decoded.
     */
    private val storedAccounts = MutableStateFlow(loadAccounts())
    override val accounts: StateFlow<List<A>> = storedAccounts.asStateFlow()

    /**
     * Starts as the first stored account, or null when there are none.
     */
    private val active = MutableStateFlow(storedAccounts.value.firstOrNull())
    override val activeAccount: StateFlow<A?> = active.asStateFlow()

    /**
     * Holds the audience of the sign-in in progress, or null when none is running.
     */
    private val loginAudience = MutableStateFlow<String?>(null)

    val authState: StateFlow<String?> = loginAudience.asStateFlow()

    @Volatile
    private var client: OAuth2Client? = null
    private val tokenLock = Mutex()

    /**
     * Refresh hooks: the request to send, how to merge the new OAuth token into the stored token
     * type, and how to stamp the account after a refresh.
     */
    abstract fun createRefreshConfiguration(account: A): RefreshConfiguration
    abstract fun updateToken(previousToken: T, newToken: OAuth2Token): T
    abstract fun updateAccountTimestamp(account: A, lastRefreshedAt: Long, refreshExpiresIn: Long?): A

    /**
     * Receives the token from a successful code exchange; anything it throws is reported as a
     * failed sign-in by handle(uri).
     */
    abstract suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration)
    /**
     * loadAccounts uses this to drop stored accounts that are not of this provider's type;
     * returning null drops the account.
     */
    abstract fun tryCast(account: Account): A?

    override fun providerName(): String = serviceName

    /**
     * The new client replaces any earlier one, so canHandle then matches only this login's
     * redirect path. The client is stored before the URL opens, so the redirect can find it.
     */
    fun initiateLogin(authConfiguration: AuthConfiguration) {
        val client = clientProvider.createClient(authConfiguration).also { client = it }
        loginAudience.value = authConfiguration.audience
        val url = client.authorizationUrl()
        Logger.info("$serviceName: sign-in to ${authConfiguration.audience} started, authorization at $url")
        osIntegrationManager.openUrl(url)
    }

    fun cancelLogin() {
        client = null
        loginAudience.value = null
    }

    /**
     * Compares only the path; the query is not looked at until handle runs.
     */
    override fun canHandle(uri: URI): Boolean = client?.authConfiguration?.redirectPath == uri.path

    /**
     * Splits the raw query into decoded pairs. For example, "code=a%2Bb&state=x" gives code "a+b"
     * and state "x". A pair without '=' maps to an empty value, and when a key repeats the last
     * value wins. The method returns silently if no login is pending.
     */
    override suspend fun handle(uri: URI) {
        val client = client ?: return
        val parameters = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
        try {
            // When there is no code, the message carries the error parameter, which may be null.
            val code = parameters["code"] ?: throw IllegalStateException("The redirect has no code: ${parameters["error"]}")
            handle(client.exchange(downloadManager.createSession(), code, parameters["state"]), client.authConfiguration)
        } catch (e: Exception) {
            // Any failure, from the redirect or from the subclass handler, ends the pending login
            // and is shown to the user.
            Logger.warn(e, "$serviceName: the sign-in failed: ${e.message}")
            cancelLogin()
            notifications.showErrorMessage("The sign-in failed: ${e.message}")
        }
    }

    /**
     * The token is written before the account list, so a listed account has a token entry. An
     * existing account with the same id is replaced and moved to the end, and the new account
     * becomes active.
     */
    suspend fun add(account: A, token: T, authConfig: AuthConfiguration) {
        tokenLock.withLock {
            keychain.writeToKeychain(account.id, json.encodeToString(tokenSerializer, token), serviceName)
            saveAccounts(storedAccounts.value.filterNot { it.id == account.id } + account)
            active.value = account
        }
        Logger.info("$serviceName: signed in as ${account.id} at ${authConfig.audience}")
    }

    /**
     * Does not take tokenLock. This lets refresh call it while the lock is held, because Mutex is
     * not reentrant. If the removed account was active, the first remaining account, or null,
     * becomes active.
     */
    override fun logout(accountId: String) {
        keychain.resetInKeychain(accountId, serviceName)
        saveAccounts(storedAccounts.value.filterNot { it.id == accountId })
        if (active.value?.id == accountId) active.value = storedAccounts.value.firstOrNull()
        Logger.info("$serviceName: signed out of $accountId")
    }

    /**
     * Throws for an unknown account or an empty keychain entry. Only OAuthSecureToken tokens are
     * refreshed, and only when they expire within REFRESH_MARGIN_SECONDS of now; other tokens are
     * returned as decoded.
     */
    override suspend fun getToken(accountId: String): T = tokenLock.withLock {
        val account = storedAccounts.value.firstOrNull { it.id == accountId } ?: throw IllegalStateException("No account $accountId")
        val stored = keychain.fetchFromKeychain(accountId, serviceName)?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("No token for $accountId in the keychain")
        val token = json.decodeFromString(tokenSerializer, stored)
        val oauthToken = token as? OAuthSecureToken
        if (oauthToken != null && oauthToken.expiresWithin(timeProvider.nowInSeconds(), REFRESH_MARGIN_SECONDS)) {
            refresh(account, token, oauthToken.token.refreshToken)
        } else token
    }

    private suspend fun refresh(account: A, token: T, refreshToken: String?): T {
        val configuration = createRefreshConfiguration(account)
        // A null refresh token is sent as an empty string.
        val parameters = configuration.params + ("refresh_token" to refreshToken.orEmpty())
        // Reuses the caller's DownloadSession from the coroutine context when there is one.
        val session = coroutineContext[DownloadSession] ?: downloadManager.createSession()
        val (result, body) = when (configuration.contentType) {
            // Only the form-encoded request carries the configured authorization; the JSON request
            // sends the parameters alone.
            RefreshConfiguration.ContentType.FORM_URL_ENCODED -> session.post(configuration.url, parameters, configuration.authorization)
            RefreshConfiguration.ContentType.JSON -> session.post(configuration.url, parameters.toJsonObject())
        }
        when (result) {
            is DownloadResult.Downloaded -> Unit
            is DownloadResult.NotConnected -> throw IllegalStateException("The token of ${account.id} was not refreshed: $result")
            else -> {
                Logger.warn("$serviceName: the refresh of ${account.id} was refused ($result); signing out")
                logout(account.id)
                notifications.showErrorMessage("You were signed out of ${account.id}: the session has run out")
                throw IllegalStateException("The refresh of ${account.id} was refused: $result")
            }
        }
        val now = timeProvider.nowInSeconds()
        // issuedAt is set to the local clock, so the expiry is measured from when this response
        // arrived.
        val newToken = json.decodeFromString<OAuth2Token>(body.decodeToString()).copy(issuedAt = now)
        val updated = updateToken(token, newToken)
        keychain.writeToKeychain(account.id, json.encodeToString(tokenSerializer, updated), serviceName)
        val refreshedAccount = updateAccountTimestamp(account, now, newToken.refreshExpiresIn)
        saveAccounts(storedAccounts.value.map { if (it.id == account.id) refreshedAccount else it })
        if (active.value?.id == account.id) active.value = refreshedAccount
        Logger.info("$serviceName: the token of ${account.id} was refreshed")
        return updated
    }

    /**
     * Stored accounts are decoded as the base Account type and narrowed with tryCast; a decode
     * failure yields an empty list instead of an exception.
     */
    private fun loadAccounts(): List<A> = keychain.fetchFromKeychain(accountNameV1, serviceName)?.takeIf { it.isNotEmpty() }
        ?.let { stored -> runCatching { json.decodeFromString(accountListSerializer, stored).mapNotNull { tryCast(it) } }.getOrNull() }
        .orEmpty()

    /**
     * Updates the in-memory flow first, then persists the whole list.
     */
    private fun saveAccounts(list: List<A>) {
        storedAccounts.value = list
        keychain.writeToKeychain(accountNameV1, json.encodeToString(accountListSerializer, list), serviceName)
    }

    private companion object {
        const val REFRESH_MARGIN_SECONDS = 60L
        /**
         * ignoreUnknownKeys lets stored JSON and server responses carry fields the data classes do
         * not declare.
         */
        val json = Json { ignoreUnknownKeys = true }
        val accountListSerializer = ListSerializer(Account.serializer())
    }
}

/**
 * Every value becomes a JSON string, so {"n":"1"} stays "1" and is not turned into the number 1.
 */
private fun Map<String, String>.toJsonObject(): JsonObject =
    JsonObject(map { (key, value) -> key to JsonPrimitive(value) }.toMap())

/** The id token's signature is the server's to vouch for: it is not checked here. */
internal fun OAuth2Token.idTokenClaims(): JsonObject {
    // Takes the middle, payload part of the dot-separated id token; a missing id token, or one
    // with no second part, throws.
    val payload = idToken?.split('.')?.getOrNull(1) ?: throw IllegalStateException("The token has no id token")
    // The URL-safe Base64 decoder accepts payloads with or without '=' padding.
    return Json.parseToJsonElement(Base64.getUrlDecoder().decode(payload).decodeToString()).jsonObject
}
