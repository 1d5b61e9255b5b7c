/*
 * Tests the service manager over one Space and one Datalore service, built on a temporary folder,
 * a loopback account server and a recording browser. JUnit makes a fresh instance for each test,
 * so every test gets its own folder, server and managers. The settings and the account manager
 * share one keychain file, and the storage manager owns storage.json. Each test drives the
 * services through the service manager and then waits for state that is updated in the background.
 */
package com.jetbrains.toolbox.services

import accountserver.AccountServer
import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.NoStatistics
import com.jetbrains.toolbox.accounts.RecordingBrowser
import com.jetbrains.toolbox.accounts.RecordingNotifications
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.eventually
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.ServiceManager
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The services as createToolboxServices joins them, Space against the stand-in account server. */
class ServicesTest {
  private val dir = Files.createTempDirectory("services").toFile()
  /**
   * It is started here, before enterpriseConfig reads baseUrl, which stays empty until start; port
   * 0 lets the system pick a free port.
   */
  private val server = AccountServer().start()
  private val browser = RecordingBrowser()
  private val storageManager = StorageManagerImpl(dir / "storage.json")
  private val settingsManager = SettingsManagerImpl(dir / "settings.json", storageManager, KeychainImpl(KeychainBackend(dir / "keychain.properties")))
  private val enterpriseConfig = EnterpriseConfigManager(TbeMachineConfig(server.baseUrl))
  private val downloadManager = DownloadManagerImpl(settingsManager, CertificateManagerImpl(settingsManager, enterpriseConfig), dir / "download")
  /**
   * This keychain reads the same file as the settings' keychain, and the backend rereads that file
   * on every call, so each sees the other's secrets.
   */
  private val accounts = AccountManager.create(
    KeychainImpl(KeychainBackend(dir / "keychain.properties")), downloadManager, browser, NoStatistics, RecordingNotifications(),
    ProgressManager(), settingsManager, enterpriseConfig,
  )
  private val space = SpaceServiceImpl(accounts.spaceProvider, SpaceInstanceVerifier(downloadManager))
  private val datalore = DataloreServiceImpl(storageManager)
  private val services = ServiceManager(listOf(space, datalore))

  @AfterEach
  fun stop() {
    server.stop()
  }

  @Test
  fun `the feed's service info reaches its service, an unknown one is left`() {
    // The second entry matches no service's id and is dropped without error, so only the Datalore
    // service's info changes.
    services.update(listOf(ServiceInfo("notebooks", "https://notebooks.invalid/"), ServiceInfo("unknown")))
    assertEquals(ServiceInfo("notebooks", "https://notebooks.invalid/"), datalore.info.value)
    assertEquals(ServiceInfo("space"), space.info.value)
  }

  @Test
  fun `connecting Space signs in and lists the instance`() = runBlocking {
    // Connecting only starts the sign-in; the instance is listed once the browser's step has
    // completed it, which is why the next lines wait with eventually.
    services.connect("space", SpaceServiceConfig(server.baseUrl))
    browser.signIn(accounts)
    eventually { space.serviceInstances.value.isNotEmpty() }
    assertEquals(listOf(server.baseUrl), space.serviceInstances.value.map { it.instanceUrl })
  }

  @Test
  fun `Datalore connects, opening its page, and disconnects, and the state file says so`() = runBlocking {
    // The update must come first so the Datalore service has the address that connect opens.
    services.update(listOf(ServiceInfo("notebooks", "https://notebooks.invalid/")))
    services.connect("notebooks", DataloreServiceConfig(browser))
    assertEquals(listOf("https://notebooks.invalid/"), browser.opened)
    eventually { datalore.serviceInstances.value.isNotEmpty() }
    assertTrue(stored(connected = true))
    // isInstall: it reads the file and writes nothing, so the first manager stays the file's only writer.
    val reloaded = DataloreServiceImpl(StorageManagerImpl(dir / "storage.json", isInstall = true))
    eventually { reloaded.serviceInstances.value.isNotEmpty() }

    // The call to single fails if the service lists anything but exactly one instance.
    services.disconnect("notebooks", datalore.serviceInstances.value.single().id)
    eventually { datalore.serviceInstances.value.isEmpty() }
    assertTrue(stored(connected = false))
  }

  /** Whether the state file comes to say [connected] (it is written in the background). */
  private suspend fun stored(connected: Boolean): Boolean {
    val file = dir / "storage.json"
    // There are at most 500 tries 10 ms apart, about 5 s in total, before it gives up.
    repeat(500) {
      // The regex allows any spaces after the colon. A file with no true entry counts as not
      // connected, so the false case also passes once the key is false or missing.
      if (file.exists() && "\"dataloreConnected\": *true".toRegex().containsMatchIn(file.readText()) == connected) return true
      delay(10)
    }
    return false
  }
}
