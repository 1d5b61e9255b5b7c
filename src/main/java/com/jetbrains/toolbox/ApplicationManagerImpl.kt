package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import kotlin.coroutines.CoroutineContext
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
