package com.jetbrains.toolbox.interop.cef

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationFeedDownloader
import com.jetbrains.toolbox.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.AutoUpdateManager
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CustomNameSettingsModelSectionProvider
import com.jetbrains.toolbox.DetectedApplicationsFeed
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.FeedjetManagerImpl
import com.jetbrains.toolbox.InternalModeProtocolHandler
import com.jetbrains.toolbox.JetBrainsAnalyticsImpl
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsActiveHandler
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.OSShellLaunchers
import com.jetbrains.toolbox.OSShellLaunchersScriptNameResolver
import com.jetbrains.toolbox.OSShellLaunchersSettingsModelSectionProvider
import com.jetbrains.toolbox.OnboardingManagerImpl
import com.jetbrains.toolbox.PerformanceMetricsImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ProjectsManager
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.ReSharperSettingsModelSectionProvider
import com.jetbrains.toolbox.RecentProjectsSource
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UninstallFeedbackHandler
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.VisualStudio
import com.jetbrains.toolbox.VisualStudioProjectSource
import com.jetbrains.toolbox.XZManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.entry.AppNativeApi
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.i18n.setupLocale
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxyImpl
import com.jetbrains.toolbox.intellij.NoIntelliJProxy
import com.jetbrains.toolbox.intellij.toDebugMessage
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.services.DataloreServiceImpl
import com.jetbrains.toolbox.services.SpaceServiceImpl
import com.jetbrains.toolbox.services.migrateDatalore
import com.jetbrains.toolbox.userIdOnMachine
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry

/** Creates the program's parts and joins them; the launcher talks to the result. */
fun createToolboxServices(commandLine: CommandLine): AppNativeApi {
    // SupervisorJob keeps one failing collector from cancelling the others.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Settings, storage and keychain
    val dataDirectory = StandardPaths.appLocalDataLocationFile.apply { mkdirs() }
    val keychain = KeychainImpl(KeychainBackend(dataDirectory / "keychain.properties"))
    val storageManager = StorageManagerImpl(dataDirectory / "storage.json", isInstall = commandLine.isInstallMode)
    val settingsManager = SettingsManagerImpl(dataDirectory / "settings.json", storageManager, keychain)
    // isFirstRun is only logged here.
    if (settingsManager.isFirstRun) Logger.info("First run: the settings start from the defaults")
    val onboarding: OnboardingManager = OnboardingManagerImpl(storageManager)

    // Messages and languages
    setupLocale(settingsManager.settings.value.ui.language.locale)

    // OS integration: install, uninstall or join the desktop first; when that was the whole task, nothing else starts
    val osIntegrationManager = OSIntegrationManagerImpl.create(commandLine, logsDirectory / "toolbox.log")
    // When the startup task was the whole job, the launcher is told to exit, and the calls made
    // before that only log.
    if (osIntegrationManager.performStartupTasks(settingsManager)) return object : AppNativeApi {
        override fun shouldExitAfterInit(): Boolean = true
        override fun handleMessageFromSecondInstance(message: String) = Logger.info("Exiting; not handled: $message")
        override fun handleUrl(url: String) = Logger.info("Exiting; not handled: $url")
        override fun openWindow() = Logger.info("Exiting; no window")
    }
    // The autostart entry follows the settings.
    scope.launch(CoroutineName("autorun")) {
        // drop(1) skips the current value, so only later changes reach the OS integration.
        settingsManager.settings.drop(1).collect { osIntegrationManager.onSettingsChange(settingsManager) }
    }

    // Network
    // An enterprise-managed machine has a machine config; one that cannot be read leaves the machine unmanaged
    val machineConfig = try {
        TbeMachineConfig.load()?.also {
            val trusted = it.httpsTrustStore.orEmpty().map { c -> c.subjectX500Principal }
            Logger.info("Managed by the enterprise server ${it.tbeServerUrl}, trusting $trusted")
        }
    } catch (e: Exception) {
        // Any failure to read the machine config leaves it null, the same as an unmanaged machine.
        Logger.error(e, "The machine config was not read: the machine is not managed")
        null
    }
    val enterpriseConfigManager = EnterpriseConfigManager(machineConfig)
    val certificateManager = CertificateManagerImpl(settingsManager, enterpriseConfigManager)
    val downloadManager = DownloadManagerImpl(settingsManager, certificateManager)

    // Statistics: the usage events and states, joined to the parts below
    val jetBrainsAnalytics = JetBrainsAnalyticsImpl(logsDirectory / "events.log", downloadManager, PerformanceMetricsImpl(), keychain)
    val statisticsManager = StatisticsManagerImpl(osIntegrationManager, settingsManager, jetBrainsAnalytics)

    // Accounts: the vendor account, the enterprise server's and Space's, their tokens in the keychain;
    // their sign-in redirects come back through the protocol handler
    val notifications = Notifications.create(UIGlobalState())
    val accountManager = AccountManager.create(
        keychain, downloadManager, osIntegrationManager, statisticsManager, notifications, ProgressManager(), settingsManager,
        enterpriseConfigManager,
    )

    // Feed
    val linkUpdater = LinkUpdater(enterpriseConfigManager, accountManager)
    val feedJsonLoader = ApplicationFeedJSONLoader(SignatureManager(), Capabilities(), XZManager(), linkUpdater)
    val feedLocationProvider = FeedLocationProvider(userIdOnMachine(), linkUpdater, accountManager, settingsManager, storageManager)
    val feedFilter = FeedFilterManagerImpl(downloadManager, accountManager, enterpriseConfigManager)
    val applicationFeedDownloader = ApplicationFeedDownloader(downloadManager, feedJsonLoader, accountManager)
    val remoteApplications = RemoteApplications(feedFilter, feedLocationProvider, feedJsonLoader, applicationFeedDownloader)

    // Local tools and the model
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

    // Background work
    scope.launch(Dispatchers.IO) { downloadManager.cleanupDownloadDirectory(forceClear = false) }
    storageManager.checkLastStartedVersion()
    remoteApplications.preloadFeedFromResources()
    scope.launch {
        // The feed is refetched when staging, either active account or the machine config changes.
        // distinctUntilChanged keeps other settings edits from refetching.
        combine(
            settingsManager.settings.map { it.internal.useStaging }.distinctUntilChanged(),
            accountManager.jba.activeAccount,
            accountManager.enterprise.activeAccount,
            enterpriseConfigManager.solidConfig,
        ) { _, _, _, _ -> }.collectLatest {
            // collectLatest cancels a fetch that is still running when an input changes. A failed
            // fetch keeps the previous feed.
            try {
                remoteApplications.updateRemoteFeed()
            } catch (e: Exception) {
                Logger.warn(e, "The remote feed was not updated; the previous one stays")
            }
        }
    }
    scope.launch {
        remoteApplications.remoteFeed.collect { feed ->
            Logger.info(
                "Remote feed: ${feed.items.map { it.presentableFullNameAndVersionAndBuild }}, ${feed.patches.size} patches, " +
                    "services ${feed.services.map { it.id }}"
            )
        }
    }

    // The installed tools at start; both lists again once the feed is there and whenever it changes (detection
    // matches what it finds against the feed's entries).
    scope.launch(CoroutineName("local tools")) {
        // The installed tools are read once before any feed is there.
        localApplications.updateLocalFeed()
        // An empty feed is skipped: detection matches against its entries.
        remoteApplications.remoteFeed.filter { it.items.isNotEmpty() }.collectLatest {
            localApplications.updateLocalFeed()
            localApplications.updateDetectedFeed()
            Logger.info("Installed tools: ${localApplications.localItems.value}")
            Logger.info("Detected tools: ${localApplications.detectedItems.value}")
        }
    }
    // A move of the install location moves the installed tools.
    scope.launch(CoroutineName("install location")) {
        // drop(1) skips the current value, so only later changes reach the tools feed.
        settingsManager.settings.drop(1).collect { localApplicationsFeed.onSettingsChange(settingsManager, localApplications) }
    }
    // The model, rebuilt when the feed, the tools on this machine or a channel's settings change.
    scope.launch(CoroutineName("model")) {
        // combine waits for every flow to emit once. channelSettingsUpdated is given a first value
        // so the model is built before any channel changes.
        combine(
            remoteApplications.remoteFeed, localApplications.localItems, localApplications.detectedItems,
            localApplications.getInstallingItems(), channelSettingsManager.channelSettingsUpdated.onStart { emit(Unit) },
        ) { feed, _, _, _, _ -> feed }.collectLatest { feed ->
            try {
                val detected = localApplications.detectedItems.value
                // The lock keeps a build from running alongside others that take
                // modelHolder.building.
                val model = modelHolder.building.withLock {
                    modelBuilder.buildModel(
                        feed.items, feed.patches, localApplications.getLocalInstallingItems(), localApplications.localItems.value,
                        detected.filterNot { VisualStudio.isVisualStudioApplicationType(it.applicationType) }, detected, settingsSections,
                    )
                }
                modelHolder.update(model)
                val json = model.toJSON(pendingActions)
                fun names(group: List<ApplicationManagerModelLocalEntryModel>) =
                    group.map { "${it.rootItem.name} ${it.rootItem.build} (${it.channelId})" + (it.update?.let { u -> " update ${u.build}" } ?: "") }
                Logger.info(
                    "The model: applications ${names(json.applications)}, installed via link ${names(json.installedViaLink)}, " +
                        "online ${names(json.online)}, detected ${names(json.detected)}, " +
                        "remote ${json.remote.map { "${it.rootItem.name} ${it.rootItem.build}" }}"
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.error(e, "The model was not built")
            }
        }
    }

    // Statistics: the settings changes, the model's tools and the accounts are reported; performance is logged now and
    // then (CPU sampled each minute, all figures each half hour) and at exit. The services' state is reported below.
    scope.launch(CoroutineName("statistics")) {
        // old holds the previous settings, so each change is reported as a pair of new and old.
        var old = settingsManager.settings.value
        settingsManager.settings.drop(1).collect { new -> statisticsManager.onSettingsChange(new, old).also { old = new } }
    }
    scope.launch(CoroutineName("statistics")) {
        modelHolder.model.collect {
            statisticsManager.event_ToolsStatuses(it.localEntries)
            statisticsManager.event_FleetAvailable(it.remoteEntries)
        }
    }
    scope.launch(CoroutineName("statistics")) {
        combine(accountManager.jba.accounts, accountManager.enterprise.accounts) { _, _ -> }.collect {
            statisticsManager.reportUserStates(accountManager)
        }
    }
    scope.launch(CoroutineName("performance")) {
        // The minute counter makes every 30th minute, each half hour, a full log; the other
        // minutes log the CPU only.
        var minute = 0
        while (true) {
            delay(1.minutes)
            statisticsManager.logPerformance(cpuOnly = ++minute % 30 != 0)
        }
    }
    // The logging provider is shut down last, after the final performance entry, so that entry is
    // still logged.
    Runtime.getRuntime().addShutdownHook(Thread {
        statisticsManager.logPerformance(onQuit = true)
        ProviderRegistry.getLoggingProvider().shutdown()
    })

    // The application manager: installs and updates the tools
    val progressManager = ProgressManager()
    val activeHandler = LocalApplicationsActiveHandler(channelSettingsManager, historyHolder)
    val applicationHandlers = listOf<ApplicationHandler>(
        channelSettingsManager,
        // desktop links and shell launchers of the installed tools
        osIntegrationManager.createActivationHandler(channelSettingsManager, settingsManager),
        OSShellLaunchers(settingsManager, scriptNameResolver),
        // a tool's feedback page, opened when its last channel is uninstalled
        UninstallFeedbackHandler(localApplications) { _, feedback -> osIntegrationManager.openUrl(feedback.url) },
    )
    val applicationManager = ApplicationManagerImpl(
        downloadManager, progressManager, pendingActions, localApplications, localApplicationsFeed, activeHandler,
        channelSettingsManager, modelHolder, applicationHandlers, statisticsManager,
    )

    // Projects: the recent projects of the installed and detected IDEs (and of Visual Studio on Windows)
    val projectsManager = ProjectsManager(
        listOfNotNull(
            RecentProjectsSource(modelHolder, osIntegrationManager),
            if (OS.isWindows) VisualStudioProjectSource(modelHolder, localApplications) else null,
        ),
        modelHolder, settingsManager, applicationManager,
    )
    // Links and shell scripts follow the shell script settings, a channel's custom name or script name and a move of
    // the install location: every installed tool refreshed.
    scope.launch(CoroutineName("links and scripts")) {
        // Each source drops its first value, so only changes trigger a refresh.
        merge(
            settingsManager.settings.map { it.shellScripts }.distinctUntilChanged().drop(1),
            channelSettingsManager.channelSettingsUpdated,
            localApplications.localItems.mapNotNull { items -> items.firstOrNull()?.channel?.channelDirectory?.parentFile?.parentFile }
                .distinctUntilChanged().drop(1),
        ).collect { applicationManager.refreshApplications() }
    }
    // The program's own updates, from its entry in the feed
    val updateManager =
        UpdateManagerImpl(remoteApplications, settingsManager, Capabilities(), downloadManager, progressManager, osIntegrationManager)

    // jetbrains:// addresses: a tool to install from a link (proposed to the UI), internal mode on and off
    val feedjetManager =
        FeedjetManagerImpl(downloadManager, progressManager, installHandlers = listOf(applicationManager), notifications, feedJsonLoader)
    val protocolHandler = JetBrainsProtocolHandler(
        listOf(feedjetManager, InternalModeProtocolHandler(settingsManager, notifications)) +
            accountManager.providers.filterIsInstance<ProtocolHandler>()
    )
    // The disk usage of the tools, the download cache and the leftovers of old IDE versions, following the model
    val diskUsage = ApplicationDiskUsageImpl(downloadManager, statisticsManager, settingsManager)
    // collectLatest drops a recalculation that is still running when the model changes.
    scope.launch(Dispatchers.IO + CoroutineName("disk usage")) {
        modelHolder.model.collectLatest { model ->
            diskUsage.recalculateSize(model.localEntries)
            diskUsage.updateIDELeftoverSize(model, osIntegrationManager)
        }
    }
    // The automatic updates of the program and of the channels that install theirs automatically; the connection
    // always counts as unrestricted
    AutoUpdateManager(
        updateManager, settingsManager, applicationManager, progressManager, pendingActions, modelHolder, isUnrestrictedConnection = { true }
    )
    // The plugin repository proxy on 127.0.0.1 (none when it cannot start); each installed IDE whose package
    // needs an account's token gets its address there, which the log names (the update and restart notices to the
    // running IDEs are the application manager's).
    val pluginsProxy: IntelliJPluginsProxy = try {
        // The server starts in the constructor, so a failure to bind falls back to
        // NoIntelliJProxy.
        IntelliJPluginsProxyImpl(accountManager)
    } catch (e: Exception) {
        Logger.warn(e, "The plugin repository proxy did not start")
        NoIntelliJProxy
    }
    scope.launch(CoroutineName("plugin repository proxy")) {
        // Each emission re-resolves every tool; the handler per type and channel is replaced, not
        // added.
        localApplications.localItems.collect { items ->
            for (item in items) {
                // A tool without an authenticator is skipped.
                val info = pluginsProxy.resolveLocalPlugins(item) ?: continue
                Logger.info("${toDebugMessage(item)} reaches its plugin repository through ${info.url}")
            }
        }
    }

    // Services: Space through its account provider, Datalore remembered in the storage; the feed's
    // service infos passed on to them; an old Datalore app migrated to the service once the installed tools are known
    val serviceManager = ServiceManager(listOf(
        SpaceServiceImpl(accountManager.spaceProvider, SpaceInstanceVerifier(downloadManager)),
        DataloreServiceImpl(storageManager),
    ))
    // Every feed update passes the feed's service infos to the services.
    scope.launch(CoroutineName("services")) { remoteApplications.remoteFeed.collect { serviceManager.update(it.services) } }
    scope.launch(CoroutineName("statistics")) {
        combine(serviceManager.services.map { it.serviceInstances }) { }.collect { statisticsManager.reportServiceState(serviceManager) }
    }
    scope.launch(CoroutineName("migration")) {
        migrateDatalore(serviceManager, applicationManager, localApplications, SnackbarManager(), UIGlobalState())
    }

    return ToolboxServices(
        scope,
        protocolHandler,
        settingsManager,
        modelHolder,
        applicationManager,
        projectsManager,
        osIntegrationManager,
        updateManager,
        statisticsManager,
        accountManager,
        feedjetManager,
        diskUsage,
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
    val projectsManager: ProjectsManager,
    val osIntegrationManager: OSIntegrationManagerImpl,
    val updateManager: UpdateManagerImpl,
    val statisticsManager: StatisticsManagerImpl,
    val accountManager: AccountManager,
    val feedjetManager: FeedjetManager,
    val diskUsage: ApplicationDiskUsage,
    val serviceManager: ServiceManager,
) : AppNativeApi {
    override fun shouldExitAfterInit(): Boolean = false

    override fun handleMessageFromSecondInstance(message: String) {
        Logger.info("Message from a second instance: $message")
        // A message starting with "jetbrains:" is handled as a URL; anything else only asks for
        // the window.
        if (message.startsWith("jetbrains:")) handleUrl(message) else openWindow()
    }

    override fun handleUrl(url: String) {
        // Handling runs on the scope, so the caller returns at once.
        scope.launch { protocolHandler.handle(url) }
    }

    override fun openWindow() {
        Logger.info("The window is asked for")
        statisticsManager.event_activateToolboxWindow()
    }
}
