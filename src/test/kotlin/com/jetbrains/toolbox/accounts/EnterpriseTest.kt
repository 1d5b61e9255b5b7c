/*
 * Starts the program through createToolboxServices with an empty command line, on a machine whose
 * config file, named by a system property, points at an enterprise server. The config, keychain
 * and settings live in the real app data location, so the services started later find the sign-in
 * that a separate AccountManager made earlier in the test. The first test expects the feeds to
 * come through the enterprise server's mirror and to be cut down to the builds it allows. The
 * second expects an unreadable config to leave the machine unmanaged.
 */
package com.jetbrains.toolbox.accounts

import accountserver.AccountServer
import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.eventually
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.interop.cef.ToolboxServices
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import com.jetbrains.toolbox.keychain.KeychainImpl
import feedserver.FeedServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** A machine that an enterprise server manages, started as the launcher starts the program. */
class EnterpriseTest {
  /**
   * The real local data directory, created if missing; nothing written here is deleted after the
   * tests.
   */
  private val data = StandardPaths.appLocalDataLocationFile.apply { mkdirs() }
  private val config = data / "machine.properties"

  @AfterEach
  fun cleanUp() {
    System.clearProperty(TbeMachineConfig.CONFIG_PROPERTY)
  }

  /**
   * os comes from OS.type so that the entries match the running system; "file": "a" names the key
   * of the packages map given to the feed server.
   */
  private fun entry(type: String, build: String) = """{"applicationType": "$type", "build": "$build", "version": "$build",
    "name": "Tool $type", "package": {"os": "${OS.type}", "type": "tar.gz", "file": "a", "command": "bin/tool.sh"}}"""

  @Test
  fun `signed in to the config's server, the feeds come through it and offer only the builds it allows`() {
    val feedServer = FeedServer(Json.parseToJsonElement("""{"documents": [{"path": "feeds/main",
      "entries": [${entry("TA", "1")}, ${entry("TA", "2")}, ${entry("TB", "1")}]}], "packages": {"a": "-"}}""").jsonObject)
      .start(base = "http://feeds.invalid/")
    // the program sends addresses on 127.0.0.1 directly, so the feeds are under a name that the enterprise server maps
    val server = AccountServer(allowed = listOf("TA" to "1"), mirror = "feeds.invalid" to feedServer.baseUrl).start()
    config.writeText("tbeServerUrl=${server.baseUrl}\n")
    System.setProperty(TbeMachineConfig.CONFIG_PROPERTY, config.path)
    // The feed address uses the name that the enterprise server mirrors.
    System.setProperty(FeedLocationProvider.FEED_URL_PROPERTY, "http://feeds.invalid/")
    try {
      // signed in on an earlier run
      val keychain = KeychainImpl(KeychainBackend(data / "keychain.properties"))
      val settings = SettingsManagerImpl(data / "settings.json", StorageManagerImpl(data / "storage.json"), keychain)
      val enterpriseConfig = EnterpriseConfigManager(TbeMachineConfig(server.baseUrl))
      val browser = RecordingBrowser()
      val accounts = AccountManager.create(
        keychain, DownloadManagerImpl(settings, CertificateManagerImpl(settings, enterpriseConfig)), browser, NoStatistics,
        RecordingNotifications(), ProgressManager(), settings, enterpriseConfig,
      )
      accounts.enterprise.initiateLogin()
      browser.signIn(accounts)

      val services = createToolboxServices(CommandLine(arrayOf())) as ToolboxServices
      // The model fills in after createToolboxServices returns, so this polls every 100 ms for up
      // to 30 seconds until TA shows up.
      eventually { services.modelHolder.model.value.findRemoteEntry("TA") != null }
      val model = services.modelHolder.model.value
      assertNull(model.findRemoteEntry("TB"))
      // TA 2 is in the feed but not allowed, so it must not be installable.
      assertNull(model.findRemoteEntry("TA")!!.findInstallItem(null, "TA", "2"))
      val url = model.findRemoteEntry("TA")!!.findInstallItem(null, "TA", "1")!!.remoteItem.`package`.url
      // Package addresses are expected to point at the enterprise server, so downloads go through
      // it.
      assertTrue(url.startsWith("${server.baseUrl}/"), url)
    } finally {
      server.stop()
      feedServer.stop()
    }
  }

  @Test
  fun `a machine config that cannot be read leaves the machine unmanaged`() {
    // The trust store named here does not exist, so the config cannot be read.
    config.writeText("tbeServerUrl=http://127.0.0.1:1\nhttpsTrustStore=no-such.pem\n")
    System.setProperty(TbeMachineConfig.CONFIG_PROPERTY, config.path)
    val services = createToolboxServices(CommandLine(arrayOf())) as ToolboxServices
    val error = assertThrows<IllegalStateException> { services.accountManager.enterprise.initiateLogin() }
    assertEquals("This machine has no enterprise server", error.message)
  }
}
