package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.OnboardingManagerImpl
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.entry.AppNativeApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.i18n.setupLocale
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.ApplicationFeedDownloader
import com.jetbrains.toolbox.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.XZManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.userIdOnMachine
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Creates the program's parts and joins them; the launcher talks to the result. */
fun createToolboxServices(commandLine: CommandLine): AppNativeApi {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // A. Settings, storage and keychain
    val dataDirectory = StandardPaths.appLocalDataLocationFile.apply { mkdirs() }
    val keychain = KeychainImpl(KeychainBackend(dataDirectory / "keychain.properties"))
    val storageManager = StorageManagerImpl(dataDirectory / "storage.json", isInstall = commandLine.isInstallMode)
    val settingsManager = SettingsManagerImpl(dataDirectory / "settings.json", storageManager, keychain)
    if (settingsManager.isFirstRun) Logger.info("First run: the settings start from the defaults")
    val onboarding: OnboardingManager = OnboardingManagerImpl(storageManager)

    // Messages and languages
    setupLocale(settingsManager.settings.value.ui.language.locale)

    // C. Network
    val enterpriseConfigManager = EnterpriseConfigManager()
    val certificateManager = CertificateManagerImpl(settingsManager, enterpriseConfigManager)
    val downloadManager = DownloadManagerImpl(settingsManager, certificateManager)

    // E. Feed
    val accountManager = AccountManager()
    val linkUpdater = LinkUpdater(enterpriseConfigManager, accountManager)
    val feedJsonLoader = ApplicationFeedJSONLoader(SignatureManager(), Capabilities(), XZManager(), linkUpdater)
    val feedLocationProvider = FeedLocationProvider(userIdOnMachine(), linkUpdater, accountManager, settingsManager, storageManager)
    val feedFilter = FeedFilterManagerImpl(downloadManager, accountManager, enterpriseConfigManager)
    val applicationFeedDownloader = ApplicationFeedDownloader(downloadManager, feedJsonLoader, accountManager)
    val remoteApplications = RemoteApplications(feedFilter, feedLocationProvider, feedJsonLoader, applicationFeedDownloader)

    // F. Local tools and the model

    val protocolHandler = JetBrainsProtocolHandler(listOf())

    // Background work
    scope.launch(Dispatchers.IO) { downloadManager.cleanupDownloadDirectory(forceClear = false) }
    storageManager.checkLastStartedVersion()
    remoteApplications.preloadFeedFromResources()
    scope.launch {
        combine(
            settingsManager.settings.map { it.internal.useStaging }.distinctUntilChanged(),
            accountManager.jba.activeAccount,
            accountManager.enterprise.activeAccount,
            enterpriseConfigManager.solidConfig,
        ) { _, _, _, _ -> }.collectLatest {
            try {
                remoteApplications.updateRemoteFeed()
            } catch (e: Exception) {
                Logger.warn(e, "The remote feed was not updated; the previous one stays")
            }
        }
    }
    scope.launch {
        remoteApplications.remoteFeed.collect { feed ->
            Logger.info("Remote feed: ${feed.items.map { it.presentableFullNameAndVersionAndBuild }}, ${feed.patches.size} patches, services ${feed.services.map { it.id }}")
        }
    }

    return object : AppNativeApi {
        override fun shouldExitAfterInit(): Boolean = false

        override fun handleMessageFromSecondInstance(message: String) {
            Logger.info("Message from a second instance: $message")
            if (message.startsWith("jetbrains:")) handleUrl(message) else openWindow()
        }

        override fun handleUrl(url: String) {
            scope.launch { protocolHandler.handle(url) }
        }

        override fun openWindow() {
            Logger.info("The window is asked for")
        }
    }
}
