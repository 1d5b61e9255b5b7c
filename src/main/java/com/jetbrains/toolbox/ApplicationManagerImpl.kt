/*
 * Installs, updates, activates, uninstalls and removes builds of local tools, allowing at most one
 * open action per channel. Each mutating action runs under a ProgressManager progress that is
 * first subscribed to ApplicationPendingActions; if another unclosed progress holds the channel,
 * the action is refused. install downloads the package, verifies and extracts it, writes the feed
 * item file, refreshes the local feed and tells the active handler and every ApplicationHandler,
 * then undoes partial work in finally. A collector started at construction watches the model and
 * sends an update notification for each installed entry that has a default update, suppressing
 * repeats through a set of notifications already sent.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import com.jetbrains.toolbox.intellij.IdeNotification
import com.jetbrains.toolbox.intellij.IdeRestartAvailableNotification
import com.jetbrains.toolbox.intellij.IdeUpdateAvailableNotification
import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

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
    private val statisticsManager: StatisticsManager,
) : ApplicationManager, RemoteFeedItemInstallHandler {

    /**
     * SupervisorJob keeps one failed launched coroutine from cancelling the model collector or
     * other notifications; uncaught failures go to loggingCoroutineExceptionHandler.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

    /**
     * Notifications already sent. Membership depends on each notification's equals, so a repeated
     * model emission does not resend an equal notification. The set is concurrent because the
     * collector and installs can add to it at the same time.
     */
    private val sentNotifications = ConcurrentHashMap.newKeySet<IdeNotification>()

    init {
        // The collector lives as long as this object's scope and rescans all entries on every
        // model emission.
        launch {
            modelHolder.model.collect { model ->
                for (entry in model.localEntries) {
                    val update = entry.getDefaultUpdateItem() ?: continue
                    if (entry.getLocalItem().isInstalled) {
                        sendNotification(IdeUpdateAvailableNotification(this@ApplicationManagerImpl, entry.getLocalItem(), update, statisticsManager))
                    }
                }
            }
        }
    }

    private fun sendNotification(notification: IdeNotification) {
        // add returns false for a notification already sent, which makes sending idempotent. The
        // send runs in its own coroutine, so the caller does not wait for it.
        if (sentNotifications.add(notification)) launch { notification.doSendNotificationAndWait() }
    }

    suspend fun installApplication(install: InstallItem): InstallResult {
        val item = install.remoteItem
        // Without a target channel, a fresh channel directory is created before the progress
        // starts.
        val channel = install.channel ?: newChannel(item.applicationType)
        return progressManager.withProgress(i18n.tr("Installing {0}", item.presentableFullNameAndVersion)) { progress ->
            val installDir = localApplicationsFeed.getInstallDir(channel.channelId, item).path
            // Only the channel of this placeholder local item matters here, because subscribe keys
            // actions by channel.
            if (pendingActions.subscribe(LocalFeedItem.localApplication(item, installDir, installDir, channel), progress) == null) {
                Logger.warn("${item.presentableFullNameAndVersionAndBuild}: another action is under way on ${channel.channelDirectory}")
                // This non-local return leaves installApplication itself with a CANCELLED result.
                // It compiles only because withProgress is inline.
                return InstallResult(InstallOutcome.CANCELLED, "Another action is under way on the channel")
            }
            install(channel, install, progress, null)
        }
    }

    override suspend fun updateApplication(applicationType: String, channelId: String) {
        // Reads the model snapshot once, so a model change after this point is not seen by this
        // update.
        val entry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        val update = entry?.getDefaultUpdateItem()
        if (entry == null || update == null) {
            Logger.info("No update for $applicationType in $channelId")
            return
        }
        val localItem = entry.getLocalItem()
        progressManager.withProgress(i18n.tr("Updating {0}", localItem.feedItem.presentableFullNameAndVersion)) { progress ->
            val pendingAction = pendingActions.subscribe(localItem, progress)
            if (pendingAction == null) {
                Logger.warn("$localItem: another action is under way on its channel")
                return
            }
            // Passing false for auto only changes the log wording from an automatic update to a
            // manual one.
            updateApplication(entry, update, pendingAction, false)
        }
    }

    override suspend fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?) =
        activateApplication(applicationType, channelId, subitem) { startActivateFrame() }

    fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?, action: ApplicationRunAction.() -> Unit) {
        val entry = modelHolder.model.value.findLocalEntry(applicationType, channelId)
            ?: errorResult("No installed tool $applicationType in $channelId")
        // A missing entry and a missing build both throw ToolboxException through errorResult.
        val item = entry.findActivateItem(subitem) ?: errorResult("No build ${subitem?.build} of $applicationType in $channelId")
        Logger.info("Activating $item")
        ApplicationRunAction(item, channelSettingsManager).action()
    }

    suspend fun updateApplication(
        entry: ApplicationManagerModelLocalEntry,
        update: InstallItem,
        pendingAction: ActionProgress,
        auto: Boolean,
    ): InstallResult {
        val previous = entry.getLocalItem()
        Logger.info("${if (auto) "Automatic update" else "Update"} of $previous to ${update.remoteItem.build}")
        // An update without a channel goes into a fresh channel as a first install, so no previous
        // build is passed and no clean-up runs.
        val channel = update.channel ?: return install(newChannel(update.remoteItem.applicationType), update, pendingAction, null)
        return install(channel, update, pendingAction, previous).also {
            // After success, the new and previous builds are passed as the ones to keep. For
            // example, with builds 231.1 and 232.5 installed and 232.5 updated to 233.2, the kept
            // directories are those of 233.2 and 232.5, and 231.1 is left to
            // ApplicationCleanUpAction.
            if (it.details == InstallOutcome.SUCCESS) cleanUpBuilds(channel, listOf(update.remoteItem.build, previous.build), pendingAction)
        }
    }

    private suspend fun install(channel: LocalChannel, install: InstallItem, progress: ActionProgress, previous: LocalFeedItem?): InstallResult {
        val item = install.remoteItem
        val name = item.presentableFullNameAndVersionAndBuild
        // Patches never change what is installed: their presence only turns the reported patch
        // outcome from NO_PATCHES into NOT_APPLIED, and the full package is downloaded either way.
        val patchOutcome = if (install.patches == null) PatchOutcome.NO_PATCHES else PatchOutcome.NOT_APPLIED
        if (install.patches != null) {
            val patches = install.patches.getPatches().map { "${it.buildFrom} -> ${it.buildTo}" }
            Logger.info("$name: the patches $patches are not applied, the program has no patch applier; the full package is installed")
        }
        val pkg = item.`package`
        // The file name joins the type, the build and the last URL segment. For example, IC, build
        // 233.2 and a URL ending in /ideaIC.tar.gz give IC-233.2-ideaIC.tar.gz, so builds of
        // different types or numbers do not collide.
        val packageFile = downloadManager.downloadDirectory / "${item.applicationType}-${item.build}-${pkg.url.substringAfterLast('/')}"
        val installDir = localApplicationsFeed.getInstallDir(channel.channelId, item)
        // created is true only when this call made the directory. finally deletes the directory
        // only in that case, so a directory that already existed is not removed by that step.
        val created = installDir.mkdirs()
        // Marks the channel as installing before any other work; finally clears the mark on
        // success, failure and cancellation alike.
        localApplications.setInstalling(channel, item)
        try {
            Logger.info("$name: downloading ${pkg.url} to $packageFile")
            // registerDownload returns the progress already registered for the same URL if there
            // is one, so two installs of the same package report through one progress.
            val download = downloadManager.fileDownloader.getFile(pkg.url, packageFile, pkg.size, downloadManager.registerDownload(pkg.url, progress))
            if (download !is DownloadResult.Downloaded) {
                Logger.warn("$name: the download ended in $download")
                val outcome = if (download is DownloadResult.Cancelled) InstallOutcome.CANCELLED else InstallOutcome.FAILED
                return InstallResult(outcome, download.toString(), patchOutcome)
            }
            Logger.info("$name: verifying $packageFile")
            // Verification and extraction throw on failure, which ends in the generic catch below
            // as FAILED.
            ApplicationPackageVerifier.verify(pkg, packageFile)
            Logger.info("$name: unpacking into $installDir")
            ApplicationPackageExtractor(item, packageFile, installDir).extract()
            // The feed item file is written last. finally uses its presence to tell a finished
            // install from a partial one.
            LocalFeedItem.getFeedItemFile(installDir).writeText(item.toJson().toString())
            val local = localApplicationsFeed.refreshItem(channel, installDir, item)
            // A first install sends install events; an update sends change events that carry the
            // previous item.
            if (previous == null) activeHandler.onAppInstalled(local) else activeHandler.onAppUpdate(local)
            for (handler in handlers) {
                if (previous == null) handler.onApplicationInstalled(local, progress) else handler.onApplicationChanged(local, previous, progress)
            }
            Logger.info("$name: installed in $installDir")
            // Only an update leads to a restart notification, which is deduplicated through
            // sendNotification like the others.
            if (previous != null) sendNotification(IdeRestartAvailableNotification(this, previous, item, statisticsManager))
            return InstallResult(InstallOutcome.SUCCESS, patchDetails = patchOutcome)
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into FAILED, so the coroutine stops;
            // finally still runs its clean-up.
            throw e
        } catch (e: Throwable) {
            Logger.error(e, "$name: the install failed")
            // The error is stored on the shared progress so observers see it, and it is also put
            // in the result details.
            progress.error(e.message ?: e.toString())
            return InstallResult(InstallOutcome.FAILED, e.message ?: e.toString(), patchOutcome)
        } finally {
            // the model leaves the channel before its directories go
            localApplications.setInstalling(channel, null)
            if (!LocalFeedItem.getFeedItemFile(installDir).exists() && created) installDir.deleteRecursively()
            // The package file is deleted whatever the outcome.
            packageFile.delete()
            // a new channel that got no build goes, with the history made for it while it was being installed
            if (previous == null && channel.channelDirectory.listFiles()?.none { it.isDirectory } == true) {
                modelHolder.building.withLock { channel.channelDirectory.deleteRecursively() }
            }
            // Runs last, so the local feed reflects whatever the steps above left on disk.
            localApplications.updateLocalFeed()
        }
    }

    private fun newChannel(applicationType: String): LocalChannel {
        // Tries ch-0, ch-1 and so on, and takes the first name whose directory mkdirs creates; an
        // existing directory makes mkdirs return false. For example, with ch-0 and ch-1 present,
        // the new channel is ch-2.
        val channelId = generateSequence(0) { it + 1 }.map { "ch-$it" }
            .first { localApplicationsFeed.getChannelDir(applicationType, it).mkdirs() }
        return localApplications.getChannel(localApplicationsFeed.getChannelDir(applicationType, channelId), applicationType, channelId, false)
    }

    /**
     * Calls onApplicationRefresh on every handler for every local item. One handler's failure is
     * logged and the rest still run, but cancellation stops the loop.
     */
    suspend fun refreshApplications() {
        val items = localApplications.localItems.value
        Logger.info("Refreshing the links and scripts of ${items.map { it.feedItem.presentableFullNameAndVersionAndBuild }}")
        for (item in items) {
            for (handler in handlers) {
                try {
                    handler.onApplicationRefresh(item, null)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Logger.error(e, "${handler.name}: the refresh of $item failed")
                }
            }
        }
    }

    /**
     * A feedjet item is supported exactly when the remote item reports itself valid.
     */
    override fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean = feedItem.isValid()

    override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {
        // With no channel and no patches, the item is installed into a new channel as a fresh
        // install.
        installApplication(InstallItem(null, feedItem, null))
    }

    override suspend fun uninstallApplication(applicationType: String, channelId: String) {
        val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)?.getLocalItem()
            ?: errorResult("No tool $applicationType in $channelId to uninstall")
        Logger.info("Uninstall of $item asked for")
        // Handlers hear about the uninstall before the files are removed, and the active handler
        // and handlers are told again after removal.
        runOnChannel(item, i18n.tr("Uninstalling {0}", item.feedItem.presentableFullNameAndVersion)) { progress ->
            handlers.forEach { it.onApplicationBeforeUninstall(item) }
            ApplicationUninstallAction(item, progress).start()
            activeHandler.onAppRemoved(item)
            handlers.forEach { it.onApplicationUninstalled(item) }
            Logger.info("Uninstalled $item")
            // Detected tools and installed tools live in different feeds, so only the matching
            // feed is refreshed.
            if (item.isDetected) localApplications.updateDetectedFeed() else localApplications.updateLocalFeed()
        }
    }

    suspend fun removeBuild(applicationType: String, channelId: String, build: String) {
        val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)?.getInstalledItems()
            ?.firstOrNull { it.build == build && it.isInstalled }
            ?: errorResult("No build $build of $applicationType in $channelId to remove")
        Logger.info("Removal of $item asked for")
        runOnChannel(item, i18n.tr("Removing {0}", item.feedItem.presentableFullNameAndVersionAndBuild)) { progress ->
            ApplicationRemoveBuildAction(item, { handlers.forEach { it.onApplicationRemoved(item) } }, progress).start()
            Logger.info("Removed $item")
            localApplications.updateLocalFeed()
        }
    }

    private suspend fun cleanUpBuilds(channel: LocalChannel, latestBuilds: List<String>, progress: ActionProgress) {
        // Picks this channel's builds from the current local items by LocalChannel equality.
        val items = localApplications.localItems.value.filter { it.channel == channel }
        val latestDirs = items.filter { it.build in latestBuilds }.map { File(it.installDir) }
        try {
            ApplicationCleanUpAction(items, latestDirs, { item -> handlers.forEach { it.onApplicationRemoved(item) } }, progress).start()
        } catch (e: Throwable) {
            Logger.warn(e, "Not all the old builds in ${channel.channelDirectory} were removed: ${e.message}")
        } finally {
            localApplications.updateLocalFeed()
        }
    }

    /**
     * Shared frame for uninstall and build removal: it subscribes the progress on the item's
     * channel, or throws when another action holds the channel. It then records any failure on the
     * progress and rethrows it to the caller.
     */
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
        fun loopGuard(): Any? = null

        fun flowGuard(): Any? = null

        fun flowFlags(): Any? = null

        /**
         * Returns every entry of the type whose build version ties for the highest, so several
         * channels with the same newest build all come back; it returns null when the type has no
         * entries. For example, builds 233.2, 233.2 and 232.5 return the two 233.2 entries.
         */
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
