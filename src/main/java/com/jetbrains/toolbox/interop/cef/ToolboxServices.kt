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
import com.jetbrains.toolbox.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CustomNameSettingsModelSectionProvider
import com.jetbrains.toolbox.DetectedApplicationsFeed
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSShellLaunchersScriptNameResolver
import com.jetbrains.toolbox.OSShellLaunchersSettingsModelSectionProvider
import com.jetbrains.toolbox.ReSharperSettingsModelSectionProvider
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.VisualStudio
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onStart
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplicationsActiveHandler
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.UninstallFeedbackHandler
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.services.DataloreServiceImpl
import com.jetbrains.toolbox.services.SpaceServiceImpl
import com.jetbrains.toolbox.services.migrateDatalore
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.logsDirectory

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

    // B. OS integration: install, uninstall or join the desktop first; when that was the whole task, nothing else starts
    val osIntegrationManager = OSIntegrationManagerImpl.create(commandLine, logsDirectory / "toolbox.log")
    if (osIntegrationManager.performStartupTasks(settingsManager)) return object : AppNativeApi {
        override fun shouldExitAfterInit(): Boolean = true
        override fun handleMessageFromSecondInstance(message: String) = Logger.info("Exiting; not handled: $message")
        override fun handleUrl(url: String) = Logger.info("Exiting; not handled: $url")
        override fun openWindow() = Logger.info("Exiting; no window")
    }
    // The autostart entry follows the settings.
    scope.launch(CoroutineName("autorun")) {
        settingsManager.settings.drop(1).collect { osIntegrationManager.onSettingsChange(settingsManager) }
    }

    // C. Network
    val enterpriseConfigManager = EnterpriseConfigManager()
    val certificateManager = CertificateManagerImpl(settingsManager, enterpriseConfigManager)
    val downloadManager = DownloadManagerImpl(settingsManager, certificateManager)

    // TEMPORARY (issue 16): placeholder until issue 15's StatisticsManagerImpl is merged here; it goes then.
    val statisticsManager = object : com.jetbrains.toolbox.manager.StatisticsManager {
        override val coroutineContext = kotlin.coroutines.EmptyCoroutineContext
        override suspend fun forcedDumpJBAnalytics() = Unit
        override suspend fun openEventLog() = Unit
        override fun reportProjectStatuses(projectEntries: List<com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry>) = Unit
        override fun reportServiceState(serviceManager: com.jetbrains.toolbox.manager.ServiceManager) = Unit
        override fun reportUserStates(accountManager: AccountManager) = Unit
        override fun event(event: com.jetbrains.toolbox.analytics.Event, data: com.jetbrains.toolbox.analytics.EventData) = Unit
        override fun event(event: com.jetbrains.toolbox.analytics.Event, data: kotlinx.serialization.json.JsonObject) = Unit
    }
    // D. Accounts (issue 16): the vendor account, the enterprise server's and Space's, their tokens in the keychain;
    // their sign-in redirects come back through the protocol handler
    val notifications = Notifications.create(UIGlobalState())
    val accountManager = AccountManager.create(
        keychain, downloadManager, osIntegrationManager, statisticsManager, notifications, ProgressManager(), settingsManager,
        enterpriseConfigManager,
    )

    // E. Feed
    val linkUpdater = LinkUpdater(enterpriseConfigManager, accountManager)
    val feedJsonLoader = ApplicationFeedJSONLoader(SignatureManager(), Capabilities(), XZManager(), linkUpdater)
    val feedLocationProvider = FeedLocationProvider(userIdOnMachine(), linkUpdater, accountManager, settingsManager, storageManager)
    val feedFilter = FeedFilterManagerImpl(downloadManager, accountManager, enterpriseConfigManager)
    val applicationFeedDownloader = ApplicationFeedDownloader(downloadManager, feedJsonLoader, accountManager)
    val remoteApplications = RemoteApplications(feedFilter, feedLocationProvider, feedJsonLoader, applicationFeedDownloader)

    // F. Local tools and the model
    val channelSettingsManager = ChannelSettingsManager()
    val historyHolder = LocalApplicationsHistoryHolderImpl()
    val localApplicationsFeed = LocalApplicationsFeed(settingsManager, notifications)
    val detectedApplicationsFeed = DetectedApplicationsFeed(remoteApplications)
    val localApplications = LocalApplications(localApplicationsFeed, detectedApplicationsFeed)
    val modelBuilder = ApplicationManagerModelBuilder(settingsManager, channelSettingsManager, historyHolder, localApplications)
    val modelHolder = ApplicationManagerModelHolder()
    val pendingActions = ApplicationPendingActions()
    val scriptNameResolver = OSShellLaunchersScriptNameResolver(channelSettingsManager)
    val settingsSections = listOf(
        CustomNameSettingsModelSectionProvider(modelHolder),
        OSShellLaunchersSettingsModelSectionProvider(settingsManager, scriptNameResolver),
        ReSharperSettingsModelSectionProvider(),
    )

    val protocolHandler = JetBrainsProtocolHandler(accountManager.providers.filterIsInstance<ProtocolHandler>())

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

    // The installed tools at start; both lists again once the feed is there and whenever it changes (detection
    // matches what it finds against the feed's entries).
    scope.launch(CoroutineName("local tools")) {
        localApplications.updateLocalFeed()
        remoteApplications.remoteFeed.filter { it.items.isNotEmpty() }.collectLatest {
            localApplications.updateLocalFeed()
            localApplications.updateDetectedFeed()
            Logger.info("Installed tools: ${localApplications.localItems.value}")
            Logger.info("Detected tools: ${localApplications.detectedItems.value}")
        }
    }
    // A move of the install location moves the installed tools.
    scope.launch(CoroutineName("install location")) {
        settingsManager.settings.drop(1).collect { localApplicationsFeed.onSettingsChange(settingsManager, localApplications) }
    }
    // The model, rebuilt when the feed, the tools on this machine or a channel's settings change.
    scope.launch(CoroutineName("model")) {
        combine(
            remoteApplications.remoteFeed, localApplications.localItems, localApplications.detectedItems,
            localApplications.getInstallingItems(), channelSettingsManager.channelSettingsUpdated.onStart { emit(Unit) },
        ) { feed, _, _, _, _ -> feed }.collectLatest { feed ->
            val detected = localApplications.detectedItems.value
            val model = modelBuilder.buildModel(
                feed.items, feed.patches, localApplications.getLocalInstallingItems(), localApplications.localItems.value,
                detected.filterNot { VisualStudio.isVisualStudioApplicationType(it.applicationType) }, detected, settingsSections,
            )
            modelHolder.update(model)
            val json = model.toJSON(pendingActions)
            fun names(group: List<ApplicationManagerModelLocalEntryModel>) =
                group.map { "${it.rootItem.name} ${it.rootItem.build} (${it.channelId})" + (it.update?.let { u -> " update ${u.build}" } ?: "") }
            Logger.info(
                "The model: applications ${names(json.applications)}, installed via link ${names(json.installedViaLink)}, " +
                    "online ${names(json.online)}, detected ${names(json.detected)}, " +
                    "remote ${json.remote.map { "${it.rootItem.name} ${it.rootItem.build}" }}"
            )
        }
    }

    // H. The application manager: installs and updates the tools
    val progressManager = ProgressManager()
    val activeHandler = LocalApplicationsActiveHandler(channelSettingsManager, historyHolder)
    val applicationHandlers = listOf<ApplicationHandler>(
        channelSettingsManager,
        // Issue 13: a tool's feedback page, opened when its last channel is uninstalled
        UninstallFeedbackHandler(localApplications) { _, feedback -> osIntegrationManager.openUrl(feedback.url) },
    )
    val applicationManager = ApplicationManagerImpl(
        downloadManager, progressManager, pendingActions, localApplications, localApplicationsFeed, activeHandler,
        channelSettingsManager, modelHolder, applicationHandlers,
    )

    // The program's own updates, from its entry in the feed
    val updateManager = UpdateManagerImpl(remoteApplications, settingsManager, Capabilities(), downloadManager, progressManager, osIntegrationManager)

    // I. Services (issue 17): Space through its account provider, Datalore remembered in the storage; the feed's
    // service infos passed on to them; an old Datalore app migrated to the service once the installed tools are known
    val serviceManager = ServiceManager(listOf(
        SpaceServiceImpl(accountManager.spaceProvider, SpaceInstanceVerifier(downloadManager)),
        DataloreServiceImpl(storageManager),
    ))
    scope.launch(CoroutineName("services")) { remoteApplications.remoteFeed.collect { serviceManager.update(it.services) } }
    scope.launch(CoroutineName("migration")) {
        migrateDatalore(serviceManager, applicationManager, localApplications, SnackbarManager(), UIGlobalState())
    }

    return ToolboxServices(
        scope,
        protocolHandler,
        settingsManager,
        modelHolder,
        applicationManager,
        accountManager,
        osIntegrationManager,
        updateManager,
        serviceManager,
    )
}

/** What the launcher and the UI talk to: the calls of [AppNativeApi], and the parts the UI's screens use. */
class ToolboxServices internal constructor(
    private val scope: CoroutineScope,
    private val protocolHandler: JetBrainsProtocolHandler,
    val settingsManager: SettingsManagerImpl,
    val modelHolder: ApplicationManagerModelHolder,
    val applicationManager: ApplicationManagerImpl,
    val accountManager: AccountManager,
    val osIntegrationManager: OSIntegrationManagerImpl,
    val updateManager: UpdateManagerImpl,
    val serviceManager: ServiceManager,
) : AppNativeApi {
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
