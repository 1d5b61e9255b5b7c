package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import kotlin.coroutines.CoroutineContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.tinylog.kotlin.Logger

/**
 * Installs and updates the tools: downloads a package, verifies and unpacks it into its build directory, records it
 * in the channel's history and tells each [handlers] entry.
 */
class ApplicationManagerImpl(
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
    private val pendingActions: ApplicationPendingActions,
    private val localApplications: LocalApplications,
    private val localApplicationsFeed: LocalApplicationsFeed,
    private val activeHandler: LocalApplicationsActiveHandler,
    private val channelSettingsManager: ChannelSettingsManager,
    private val modelHolder: ApplicationManagerModelHolder,
    private val handlers: List<ApplicationHandler>,
) : ApplicationManager, RemoteFeedItemInstallHandler {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

    /** Installs [install] into its channel, or into a new channel when it names none. */
    suspend fun installApplication(install: InstallItem): InstallResult {
        Logger.info("Install of ${install.toDebugString()} asked for")
        return InstallResult(InstallOutcome.FAILED, "Install is not joined yet")
    }

    override suspend fun updateApplication(applicationType: String, channelId: String) {
        Logger.info("Update of $applicationType in $channelId asked for")
    }

    /** Updates [entry] to [update] under the channel's [pendingAction]; [auto] when the channel asked for it. */
    suspend fun updateApplication(
        entry: ApplicationManagerModelLocalEntry,
        update: InstallItem,
        pendingAction: ActionProgress,
        auto: Boolean,
    ): InstallResult {
        Logger.info("Update of ${entry.getLocalItem()} to ${update.toDebugString()} asked for (auto: $auto)")
        return InstallResult(InstallOutcome.FAILED, "Update is not joined yet")
    }

    override fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean = feedItem.isValid()

    override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {
        installApplication(InstallItem(null, feedItem, null))
    }

    override suspend fun uninstallApplication(applicationType: String, channelId: String) {
        val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)?.getLocalItem()
            ?: errorResult("No tool $applicationType in $channelId to uninstall")
        Logger.info("Uninstall of $item asked for")
        runOnChannel(item, "Uninstall ${item.feedItem.presentableFullNameAndVersion}") { progress ->
            handlers.forEach { it.onApplicationBeforeUninstall(item) }
            ApplicationUninstallAction(item, progress).start()
            activeHandler.onAppRemoved(item)
            handlers.forEach { it.onApplicationUninstalled(item) }
            Logger.info("Uninstalled $item")
            if (item.isDetected) localApplications.updateDetectedFeed() else localApplications.updateLocalFeed()
        }
    }

    /** Removes the build [build] of the tool of [applicationType] in [channelId]; the channel's other builds stay. */
    suspend fun removeBuild(applicationType: String, channelId: String, build: String) {
        val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)?.getInstalledItems()
            ?.firstOrNull { it.build == build && it.isInstalled }
            ?: errorResult("No build $build of $applicationType in $channelId to remove")
        Logger.info("Removal of $item asked for")
        runOnChannel(item, "Remove ${item.feedItem.presentableFullNameAndVersionAndBuild}") { progress ->
            ApplicationRemoveBuildAction(item, { handlers.forEach { it.onApplicationRemoved(item) } }, progress).start()
            Logger.info("Removed $item")
            localApplications.updateLocalFeed()
        }
    }

    /** Removes the builds in [items] but those in [latestDirs], telling the handlers of each one removed. */
    private suspend fun cleanUpBuilds(items: List<LocalFeedItem>, latestDirs: List<File>, progress: ActionProgress) {
        ApplicationCleanUpAction(items, latestDirs, { item -> handlers.forEach { it.onApplicationRemoved(item) } }, progress).start()
    }

    /** Runs [action] as the one action on [item]'s channel, under a progress that shows its error. */
    private suspend fun runOnChannel(item: LocalFeedItem, taskName: String, action: suspend (ActionProgress) -> Unit) {
        progressManager.withProgress(taskName) { progress ->
            pendingActions.subscribe(item, progress) ?: errorResult("Another action runs on ${item.channel}")
            try {
                action(progress)
            } catch (e: Throwable) {
                Logger.warn(e, "$taskName failed: ${e.message}")
                progress.error(e.message ?: e.toString())
                throw e
            }
        }
    }

    companion object {
        /** Guards of the loops in the feed loader, Query and Capabilities: null lets every loop run to its end. */
        fun XmlUtilExa(): Any? = null

        fun flowGuard(): Any? = null

        fun flowFlags(): Any? = null

        /** The installed entries of [applicationType] with its newest build: those a project of that type opens in. */
        fun findDominatingActivationItem(
            localItems: List<ApplicationManagerModelLocalEntry>,
            applicationType: String,
        ): List<ApplicationManagerModelLocalEntry>? {
            val entries = localItems.filter { it.getApplicationType() == applicationType }
            val newest = entries.maxByOrNull { Version(it.getLocalItem().build) } ?: return null
            return entries.filter { Version(it.getLocalItem().build).compareTo(Version(newest.getLocalItem().build)) == 0 }
        }
    }
}
