/*
 * Builds the feed part from real managers over a temporary directory and a stub FeedServer, then
 * checks what RemoteApplications publishes in remoteFeed. The feed location is passed through a
 * system property. remoteApplications sets it before building FeedLocationProvider, and the
 * bad-document test points it at each new server before updating. Every server started by serve is
 * recorded and stopped after each test. The served data holds a main document that includes an
 * extra one, an entry that needs toolbox version 9999 or later, and a patch between the two
 * demo-ide builds.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.NoStatistics
import com.jetbrains.toolbox.accounts.RecordingBrowser
import com.jetbrains.toolbox.accounts.RecordingNotifications
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.keychain.KeychainImpl
import feedserver.FeedServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyPairGenerator

class RemoteFeedTest {
  /**
   * A new temporary directory for each test instance holds the keychain, storage, settings and
   * downloads, so tests do not see each other's files.
   */
  private val dir = Files.createTempDirectory("feed").toFile()
  private val servers = mutableListOf<FeedServer>()
  private val keychain = KeychainImpl(KeychainBackend(dir / "keychain.properties"))

  /**
   * feeds/main lists feeds/extra as included, so the published feed should carry demo-editor 5.1
   * too; packages maps the file keys a and p used by the entries and the patch.
   */
  private val data = Json.parseToJsonElement("""
    {"documents": [
      {"path": "feeds/main", "includedFeeds": ["feeds/extra"],
       "entries": [${entry("demo-ide", "200.2", "{}")}, ${entry("demo-ide", "199.9", """{"toolboxVersion": {"ge": "9999"}}""")}],
       "patches": [{"applicationType": "demo-ide", "buildFrom": "199.9", "buildTo": "200.2", "os": "${OS.type}", "file": "p"}]},
      {"path": "feeds/extra", "entries": [${entry("demo-editor", "5.1", "{}")}]}
    ], "packages": {"a": "package a", "p": "patch p"}}""").jsonObject

  /**
   * Every entry points at package file a for the current OS. requirements is inserted as raw text,
   * so the caller must pass a JSON object.
   */
  private fun entry(type: String, build: String, requirements: String) = """{"applicationType": "$type", "build": "$build",
    "version": "$build", "package": {"os": "${OS.type}", "type": "zip", "file": "a", "requirements": $requirements}}"""

  /** The feed part as createToolboxServices joins it, reading its feeds from [server]. */
  private fun remoteApplications(server: FeedServer?): RemoteApplications {
    // With no server, a port is bound and released at once so the address points nowhere.
    System.setProperty(FeedLocationProvider.FEED_URL_PROPERTY, server?.baseUrl ?: "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
    val storageManager = StorageManagerImpl(dir / "storage.json")
    val settingsManager = SettingsManagerImpl(dir / "settings.json", storageManager, keychain)
    val enterpriseConfigManager = EnterpriseConfigManager()
    val downloadManager = DownloadManagerImpl(settingsManager, CertificateManagerImpl(settingsManager, enterpriseConfigManager), dir / "download")
    val accountManager = AccountManager.create(
      keychain, downloadManager, RecordingBrowser(), NoStatistics, RecordingNotifications(), ProgressManager(), settingsManager, enterpriseConfigManager
    )
    val linkUpdater = LinkUpdater(enterpriseConfigManager, accountManager)
    val loader = ApplicationFeedJSONLoader(SignatureManager(), Capabilities(), XZManager(), linkUpdater)
    return RemoteApplications(
      FeedFilterManagerImpl(downloadManager, accountManager, enterpriseConfigManager),
      FeedLocationProvider("test-user", linkUpdater, accountManager, settingsManager, storageManager),
      loader,
      ApplicationFeedDownloader(downloadManager, loader, accountManager),
    )
  }

  private fun serve(server: FeedServer) = server.start().also { servers += it }

  /**
   * A set of "type build" strings, e.g. "demo-ide 200.2", so the checks ignore order.
   */
  private fun RemoteApplications.builds() = remoteFeed.value.items.map { it.applicationType + " " + it.build }.toSet()

  @AfterEach
  fun stop() = servers.forEach { it.stop() }

  @Test
  fun `the served feed is published without the entries this machine cannot take, with the included feed's`() = runBlocking {
    val remote = remoteApplications(serve(FeedServer(data)))
    remote.updateRemoteFeed()
    remote.awaitFirstFeedUpdate()
    // demo-ide 199.9 must be absent because of its version requirement, and demo-editor 5.1 comes
    // from the included document.
    assertEquals(setOf("demo-ide 200.2", "demo-editor 5.1"), remote.builds())
    assertEquals(listOf("200.2"), remote.remoteFeed.value.patches.map { it.buildTo })
  }

  @Test
  fun `a document with a bad signature or not xz is rejected and the previous feed stays`() = runBlocking {
    val remote = remoteApplications(serve(FeedServer(data)))
    remote.updateRemoteFeed()
    // A new RSA key that did not sign the feed, so the signature made with it must fail to check.
    val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
    // Both bad servers serve the same data, one signed with the other key and one without xz
    // compression, so only the rejection keeps the earlier builds in place.
    for (bad in listOf(FeedServer(data, signingKey = otherKey), FeedServer(data, compress = false))) {
      System.setProperty(FeedLocationProvider.FEED_URL_PROPERTY, serve(bad).baseUrl)
      assertThrows<ToolboxException> { runBlocking { remote.updateRemoteFeed() } }
      assertEquals(setOf("demo-ide 200.2", "demo-editor 5.1"), remote.builds())
    }
  }

  @Test
  fun `a server that is down leaves the preloaded feed`() = runBlocking {
    val remote = remoteApplications(null)
    // Fills remoteFeed from the feed bundled in the resources before any network update.
    remote.preloadFeedFromResources()
    val preloaded = remote.remoteFeed.value
    assertTrue(preloaded.items.isNotEmpty())
    assertThrows<ToolboxException> { runBlocking { remote.updateRemoteFeed() } }
    // The failed update must leave the same feed value, not an empty one.
    assertEquals(preloaded, remote.remoteFeed.value)
  }
}
