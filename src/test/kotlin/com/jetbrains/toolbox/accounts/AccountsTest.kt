/*
 * Drives AccountManager through sign-in, restart, token refresh, refused refresh, sign-out and the
 * Space and enterprise providers against a local account server. accounts() builds a whole new
 * manager over the same keychain and files in dir, so a second call acts as a restart that can
 * only know what was persisted. Sign-ins always go initiateLogin, then browser.signIn, and tests
 * inspect what was stored by reading the keychain directly through storedToken. stop shuts the
 * server down and clears the account address property after each test.
 */
package com.jetbrains.toolbox.accounts

import accountserver.AccountServer
import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.PreferencesStore
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.UrlError
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.accounts.oauth.jba.JBAConstants
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.keychain.KeychainImpl
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AccountsTest {
  private val dir = Files.createTempDirectory("accounts").toFile()
  private val server = AccountServer().start()
  private val keychain = KeychainImpl(KeychainBackend(dir / "keychain.properties"))
  private val browser = RecordingBrowser()
  private val notifications = RecordingNotifications()
  /**
   * Assigned by accounts(), so a test must call that before touching it, as the verifier test
   * does.
   */
  private lateinit var downloadManager: DownloadManagerImpl

  /** The accounts as the program makes them (a new one is a restart), against the stand-in server. */
  private fun accounts(): AccountManager {
    // Set before the manager is created, so that the manager talks to the local server.
    System.setProperty(JBAConstants.ACCOUNT_URL_PROPERTY, server.baseUrl)
    val settingsManager = SettingsManagerImpl(dir / "settings.json", StorageManagerImpl(dir / "storage.json"), keychain)
    val enterpriseConfig = EnterpriseConfigManager(TbeMachineConfig(server.baseUrl))
    downloadManager = DownloadManagerImpl(settingsManager, CertificateManagerImpl(settingsManager, enterpriseConfig), dir / "download")
    return AccountManager.create(keychain, downloadManager, browser, NoStatistics, notifications, ProgressManager(), settingsManager, enterpriseConfig)
  }

  /**
   * A missing or empty keychain entry gives null; otherwise the entry is parsed as a JSON object
   * whose token field holds the token's fields.
   */
  private fun storedToken(id: String, service: String = "Account") =
    keychain.fetchFromKeychain(id, service)?.takeIf { it.isNotEmpty() }?.let { Json.parseToJsonElement(it).jsonObject }

  @AfterEach
  fun stop() {
    server.stop()
    System.clearProperty(JBAConstants.ACCOUNT_URL_PROPERTY)
  }

  @Test
  fun `a sign-in stores the token, tells the IDEs and is still there after a restart`() = runBlocking {
    val accounts = accounts()
    accounts.jba.initiateLogin()
    // single() also fails when more than one address was opened.
    assertTrue(browser.opened.single().startsWith("${server.baseUrl}/oauth/authorize?"), browser.opened.single())
    browser.signIn(accounts)
    assertEquals(listOf("demo-user"), accounts.jba.accounts.value.map { it.id })
    assertEquals("demo-user", accounts.jba.activeAccount.value?.id)
    assertTrue(storedToken("demo-user")!!.getValue("token").jsonObject.getValue("refresh_token").jsonPrimitive.content.isNotEmpty())
    // The signed-in user's id is also written to the preferences the IDEs read.
    assertEquals("demo-user", PreferencesStore.getDecrypted(PreferencesStore.pathName))

    val restarted = accounts()
    assertEquals("demo-user", restarted.jba.activeAccount.value?.id)
    // The restarted manager serves the token from the keychain, so zero refreshes are expected
    // below.
    assertTrue(restarted.jba.getToken("demo-user").authorizationHeader.startsWith("Bearer "))
    assertEquals(0, server.refreshes)
  }

  @Test
  fun `a Space sign-in takes the user and organization from the instance, an enterprise one the server`() = runBlocking {
    val accounts = accounts()
    // The instance address is verified first, and the verified result starts the Space login.
    accounts.spaceProvider.initiateLogin(SpaceInstanceVerifier(downloadManager).verify(server.baseUrl))
    browser.signIn(accounts)
    val space = accounts.spaceProvider.accounts.value.single()
    assertEquals(
      listOf("demo-user", "Demo Organization", null, server.baseUrl),
      listOf(space.username, space.organizationName, space.organizationLogoUrl, space.instanceUrl)
    )
    // Space tokens sit under the Space service name in the keychain, not under Account.
    assertTrue(storedToken(space.id, "Space") != null)

    accounts.enterprise.initiateLogin()
    browser.signIn(accounts)
    assertEquals(server.baseUrl, accounts.enterprise.accounts.value.single().serverUrl)
  }

  @Test
  fun `a redirect whose state is not the sign-in's is refused`() {
    val accounts = accounts()
    runBlocking { accounts.jba.initiateLogin() }
    // The state is swapped for another value, so the test expects no account, no stored token and
    // one notification.
    browser.signIn(accounts, state = "another")
    assertEquals(emptyList<JetBrainsAccount>(), accounts.jba.accounts.value)
    assertNull(storedToken("demo-user"))
    assertEquals(1, notifications.messages.size)
  }

  /** Signs in, then marks the stored token as run out (and its refresh token as [refreshToken], when given). */
  private fun expiredSignIn(accounts: AccountManager, refreshToken: String? = null) {
    runBlocking { accounts.jba.initiateLogin() }
    browser.signIn(accounts)
    val token = storedToken("demo-user")!!.getValue("token").jsonObject
    val expired = buildJsonObject {
      putJsonObject("token") {
        // Existing fields are copied first so that the puts after them replace issuedAt and, when
        // given, refresh_token; the result is written back under the Account service.
        token.forEach { (key, value) -> put(key, value) }
        // An issuedAt of 0 makes the stored token read as run out, which is what the refresh tests
        // need.
        put("issuedAt", 0)
        if (refreshToken != null) put("refresh_token", refreshToken)
      }
    }
    keychain.writeToKeychain("demo-user", expired.toString(), "Account")
  }

  @Test
  fun `a token that has run out is refreshed once before use`() = runBlocking {
    val accounts = accounts()
    expiredSignIn(accounts)
    val header = accounts.jba.getToken("demo-user").authorizationHeader
    // A second getToken must return the same header without another refresh, so the refreshed
    // token has to be kept.
    assertEquals(header, accounts.jba.getToken("demo-user").authorizationHeader)
    assertEquals(1, server.refreshes)
    // The refreshed token is stored with a new issuedAt.
    assertTrue(storedToken("demo-user")!!.getValue("token").jsonObject.getValue("issuedAt").jsonPrimitive.content != "0")
  }

  @Test
  fun `a refused refresh signs out with a notification`() = runBlocking {
    val accounts = accounts()
    // The server is expected to refuse the refresh token "revoked".
    expiredSignIn(accounts, refreshToken = "revoked")
    // getToken fails, and the account and its stored token are expected to be gone, with one
    // notification.
    assertThrows<IllegalStateException> { runBlocking { accounts.jba.getToken("demo-user") } }
    assertEquals(emptyList<JetBrainsAccount>(), accounts.jba.accounts.value)
    assertNull(storedToken("demo-user"))
    assertEquals(1, notifications.messages.size)
  }

  @Test
  fun `a Space address that does not answer fails the verifier`() = runBlocking {
    // The socket is closed by use as soon as the port is read, so nothing listens there when the
    // verifier connects.
    val port = ServerSocket(0).use { it.localPort }
    // Called only to create downloadManager.
    accounts()
    val error = assertThrows<InvalidUrlException> {
      runBlocking { SpaceInstanceVerifier(downloadManager).verify("http://127.0.0.1:$port") }
    }
    assertEquals(UrlError.UNAVAILABLE_SERVER, error.error)
  }

  @Test
  fun `a sign-out removes the token and the IDE preferences`() = runBlocking {
    val accounts = accounts()
    accounts.jba.initiateLogin()
    browser.signIn(accounts)
    accounts.jba.logout("demo-user")
    assertNull(accounts.jba.activeAccount.value)
    assertNull(storedToken("demo-user"))
    // getDecrypted is expected to fail once the preferences are removed.
    assertTrue(runCatching { PreferencesStore.getDecrypted(PreferencesStore.pathName) }.isFailure)
    // A fresh manager finds no accounts, so the sign-out was persisted.
    assertEquals(emptyList<JetBrainsAccount>(), accounts().jba.accounts.value)
  }
}
