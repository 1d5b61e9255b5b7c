/*
 * Tests the notices sent to a running IDE (update available and restart available) and the plugin
 * repository proxy, using a local IDE server, plugin repository and account server. installedIde
 * writes one IDE build under root with its config and system directories inside root. ide starts
 * an IDE server on root/config that answers with a given status and process id, and
 * applicationManager only records what the notices ask of it. Every server started is registered
 * in stopped; cleanUp runs those, clears the account address property and deletes root.
 */
package com.jetbrains.toolbox.intellij

import accountserver.AccountServer
import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.DetectedApplicationsFeed
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.LoggingNotifications
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.FixedFeed
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.NoStatistics
import com.jetbrains.toolbox.accounts.RecordingBrowser
import com.jetbrains.toolbox.accounts.RecordingNotifications
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.oauth.jba.JBAConstants
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.keychain.KeychainImpl
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import runningide.IdeServer
import runningide.PluginRepository

/** The notices to a running IDE and the plugin repository proxy, with the stand-in IDE server and repository. */
class RunningIdeTest {
  private val root = Files.createTempDirectory("ide").toFile()
  private val keychain = KeychainImpl(KeychainBackend(root / "keychain.properties"))
  private val settingsManager = SettingsManagerImpl(root / "settings.json", StorageManagerImpl(root / "storage.json"), keychain)
  /**
   * Stop actions, run in registration order by cleanUp.
   */
  private val stopped = mutableListOf<() -> Unit>()

  @AfterEach
  fun cleanUp() {
    stopped.forEach { it() }
    System.clearProperty(JBAConstants.ACCOUNT_URL_PROPERTY)
    root.deleteRecursively()
  }

  /** What the notices ask of the application manager. */
  private val calls = CopyOnWriteArrayList<String>()
  private val applicationManager = object : ApplicationManager {
    // SupervisorJob keeps a failing child from cancelling the rest.
    override val coroutineContext = SupervisorJob() + Dispatchers.IO
    override suspend fun updateApplication(applicationType: String, channelId: String) { calls += "update $applicationType $channelId" }
    override suspend fun uninstallApplication(applicationType: String, channelId: String) { calls += "uninstall $applicationType $channelId" }
    override suspend fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?) {
      calls += "activate $applicationType $channelId"
    }
  }

  /** An IDE installed as the program lays it out; its package came from [url] and needs [authenticator]. */
  private fun installedIde(url: String = "http://127.0.0.1/ide.tar.gz", authenticator: String = ""): LocalFeedItem {
    // Each call resets install_location to root, matching the apps/IDE/ch-0/1.0 layout below.
    settingsManager.settings.value = SelfSettings(install_location = root.path)
    val buildDir = root / "apps/IDE/ch-0/1.0"
    buildDir.mkdirs()
    // The authenticator text is spliced into the package object right after url, so it has to
    // start with a comma.
    LocalFeedItem.getFeedItemFile(buildDir).writeText(
      """{"applicationType":"IDE","build":"1.0","version":"1.0","name":"Demo","quality":{"name":"Q","order":0},
      "majorVersion":{"name":"1.0","order":100},"package":{"os":"linux","type":"tar.gz","url":"$url"$authenticator},
      "intelliJPlatform":{"defaultConfigDirectories":{"system":"${root / "system"}","config":"${root / "config"}","logs":"-","plugins":"-"}}}"""
    )
    // A fresh LocalApplications reads the build from disk; single() holds because root has only
    // this one build.
    val locals = LocalApplications(LocalApplicationsFeed(settingsManager, LoggingNotifications()), DetectedApplicationsFeed(FixedFeed()))
    runBlocking { locals.updateLocalFeed() }
    return locals.localItems.value.single()
  }

  /**
   * The server's stop is registered so that cleanUp ends it.
   */
  private fun ide(status: String, pid: Long = 0) = IdeServer(root / "config", status, pid).start().also { stopped += it::stop }

  /**
   * Tries up to 100 times, 100 ms apart, about 10 seconds in all, and never fails by itself; the
   * assertion after it does.
   */
  private fun waitFor(condition: () -> Boolean) = repeat(100) { if (!condition()) Thread.sleep(100) }

  @Test
  fun `an IDE that agrees to the update gets it through the application manager, one that refuses does not`() = runBlocking {
    val local = installedIde()
    // The update is the installed item with build and version 2.0.
    val update = InstallItem(local.getChannel(), local.feedItem.copy(build = "2.0", version = "2.0"), null)
    val refusing = ide("declined")
    IdeUpdateAvailableNotification(applicationManager, local, update, NoStatistics).doSendNotificationAndWait()
    // The declining IDE is expected to get one update-available notice with the new build and
    // version, and to cause no call.
    assertEquals(listOf("""update-available {"build":"2.0","version":"2.0"}"""), refusing.received)
    // Stopped first, so that only the accepting server answers on root/config.
    refusing.stop()
    ide("accepted")
    IdeUpdateAvailableNotification(applicationManager, local, update, NoStatistics).doSendNotificationAndWait()
    // The update call can arrive after the notice returns, so the test polls.
    waitFor { calls.isNotEmpty() }
    assertEquals(listOf("update IDE ch-0"), calls)
  }

  @Test
  fun `a restart answered with a process id waits for the process to end and runs the IDE again`() = runBlocking {
    val local = installedIde()
    // A sleep process stands for the running IDE; its pid is what the server answers with.
    val running = ProcessBuilder("sleep", "30").start()
    ide("accepted", running.pid())
    IdeRestartAvailableNotification(applicationManager, local, local.feedItem.copy(build = "2.0"), NoStatistics).doSendNotificationAndWait()
    Thread.sleep(500)
    // Half a second later nothing may have been called, since the process is still alive.
    assertEquals(emptyList<String>(), calls)
    running.destroy()
    waitFor { calls.isNotEmpty() }
    // After the process ends, the IDE is expected to be activated again on its channel.
    assertEquals(listOf("activate IDE ch-0"), calls)
  }

  /** Signs in to the vendor account at the stand-in account server, as the account tests do. */
  private fun signedInAccounts(): AccountManager = runBlocking {
    // The server's stop is registered for cleanUp, and its address is set as the account address
    // before the manager is created.
    val server = AccountServer().start().also { s -> stopped += { s.stop() } }
    System.setProperty(JBAConstants.ACCOUNT_URL_PROPERTY, server.baseUrl)
    val enterpriseConfig = EnterpriseConfigManager(TbeMachineConfig(server.baseUrl))
    val downloads = DownloadManagerImpl(settingsManager, CertificateManagerImpl(settingsManager, enterpriseConfig), root / "download")
    val browser = RecordingBrowser()
    val accounts = AccountManager.create(keychain, downloads, browser, NoStatistics, RecordingNotifications(), ProgressManager(), settingsManager, enterpriseConfig)
    accounts.jba.initiateLogin()
    // Same steps as RecordingBrowser.signIn: fetch the authorization address without following
    // redirects and hand the Location header to the protocol handlers.
    val connection = URI(browser.opened.removeLast()).toURL().openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    JetBrainsProtocolHandler(accounts.providers.filterIsInstance<ProtocolHandler>()).handle(connection.getHeaderField("Location"))
    accounts
  }

  /**
   * Reading responseCode sends the request; the body is read only for 200, and is otherwise empty.
   */
  private fun get(url: String): Pair<Int, String> {
    val connection = URI(url).toURL().openConnection() as HttpURLConnection
    return connection.responseCode to (if (connection.responseCode == 200) connection.inputStream.readBytes().decodeToString() else "")
  }

  @Test
  fun `a request through the proxy reaches the repository with the account's token, one no handler maps is refused`() {
    val accounts = signedInAccounts()
    val token = runBlocking { accounts.jba.getToken("demo-user").authorizationHeader }
    (root / "plugins").mkdirs()
    (root / "plugins/plugin.zip").writeText("plugin")
    // The repository is given the account's header, which the test expects to see on each request.
    val repository = PluginRepository(root / "plugins", token).start().also { stopped += it::stop }
    val proxy = IntelliJPluginsProxyImpl(accounts).also { stopped += it::stop }
    // The package lives on the repository and names a jba access-token authenticator, which ties
    // this IDE to the signed-in account.
    val local = installedIde(repository.baseUrl + "ide.tar.gz", ""","authenticator":{"source":"jba","tokenType":"access"}""")
    val info = proxy.resolveLocalPlugins(local)!!
    // The proxy is expected to serve this IDE under its application type and channel, IDE/ch-0.
    assertEquals("http://127.0.0.1:${proxy.port}/IDE/ch-0/", info.url)
    assertEquals(200 to "plugin", get(info.url + "plugin.zip"))
    // The repository is expected to see the plain path /plugin.zip carrying the token, so the
    // IDE/ch-0 prefix does not reach it.
    assertEquals(listOf("GET /plugin.zip $token"), repository.requests)
    // A prefix that no installed IDE maps is refused with 406.
    assertEquals(406, get("http://127.0.0.1:${proxy.port}/other/plugin.zip").first)
  }
}
