/*
 * Builds the three account providers from shared dependencies and exposes them as one list. create
 * makes a single TimeProvider and ClientProvider and hands the same instances to each provider, so
 * all providers read one clock and share one client source. The jba and enterprise extensions
 * return the concrete provider types for callers that need their own login methods.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.enterprise.ToolboxEnterpriseAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager

/**
 * The Space provider is typed only by its interface, while the other two keep their concrete
 * classes.
 */
class AccountManager(
  val jbaProvider: JetBrainsAccountProviderImpl,
  val enterpriseProvider: ToolboxEnterpriseAccountProviderImpl,
  val spaceProvider: SpaceAccountProvider,
) {
  /**
   * The order is fixed at JetBrains account, enterprise, then Space, and the list is built once at
   * construction.
   */
  val providers: List<AccountProvider<*, *>> = listOf(jbaProvider, enterpriseProvider, spaceProvider)

  companion object {
    fun create(
      keychain: Keychain,
      downloadManager: DownloadManager,
      osIntegrationManager: OSIntegrationManager,
      statisticsManager: StatisticsManager,
      notifications: Notifications,
      progressManager: ProgressManager,
      settingsManager: SettingsManager,
      enterpriseConfigManager: EnterpriseConfigManager,
    ): AccountManager {
      val timeProvider = TimeProvider()
      // The same clock goes into the client source here and into each provider below.
      val clientProvider = ClientProvider(timeProvider, SecurityCodeProvider())
      return AccountManager(
        JetBrainsAccountProviderImpl(
          clientProvider, keychain, downloadManager, osIntegrationManager, statisticsManager, notifications, timeProvider,
          JetBrainsAccountConfig(progressManager, settingsManager, downloadManager), IntellijPreferenceManager()
        ),
        ToolboxEnterpriseAccountProviderImpl(
          clientProvider, keychain, downloadManager, osIntegrationManager, statisticsManager, notifications, timeProvider,
          enterpriseConfigManager
        ),
        SpaceAccountProviderImpl(
          clientProvider, keychain, downloadManager, osIntegrationManager, statisticsManager, notifications, timeProvider,
          SpaceDetailsProvider(downloadManager)
        ),
      )
    }
  }
}

/**
 * Typed as the concrete class, so its initiateLogin, absent from AccountProvider, can be called.
 */
val AccountManager.jba: JetBrainsAccountProviderImpl get() = jbaProvider

/**
 * Typed as the concrete class so its parameterless initiateLogin is reachable.
 */
val AccountManager.enterprise: ToolboxEnterpriseAccountProviderImpl get() = enterpriseProvider
