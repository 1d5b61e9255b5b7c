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

    // F. Local tools and the model

    val protocolHandler = JetBrainsProtocolHandler(listOf())

    // Background work
    scope.launch(Dispatchers.IO) { downloadManager.cleanupDownloadDirectory(forceClear = false) }
    storageManager.checkLastStartedVersion()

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
