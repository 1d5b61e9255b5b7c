/*
 * Finds the next self-update by computing a fresh filter decision, then downloads, verifies and
 * unpacks it under progress before launching the unpacked build. Each decide call rebuilds the
 * filter, so hasUpdate and update can disagree if the inputs change between calls. A failed step
 * removes the unpacked directory and logs the error, while cancellation propagates. The downloaded
 * package file is deleted whether the update succeeds or fails.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.CancellationException
import org.tinylog.kotlin.Logger

class UpdateManagerImpl(
    private val remoteApplications: RemoteApplicationsAccess,
    private val settingsManager: SettingsManager,
    private val capabilities: Capabilities,
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
    private val osIntegrationManager: OSIntegrationManagerImpl,
) {
    private fun decide(): UpdateManagerDecision =
        UpdateManagerLocalApplicationsFilter(remoteApplications, settingsManager, capabilities, Build.version).compute()

    fun hasUpdate(): Boolean = decide().nextUpdate != null

    suspend fun update(auto: Boolean) {
        val item = decide().nextUpdate ?: return
        val pkg = item.`package`
        Logger.info("Updating the program to ${item.build}" + if (auto) " (automatic update)" else "")
        // The name joins type, build and the URL's last segment. For example, app-manager, 2.1 and
        // a URL ending in pkg.zip give app-manager-2.1-pkg.zip.
        val packageFile = downloadManager.downloadDirectory / "${item.applicationType}-${item.build}-${pkg.url.substringAfterLast('/')}"
        // Leftovers from an earlier attempt are wiped before unpacking.
        val unpacked = (downloadManager.downloadDirectory / "${item.applicationType}-${item.build}").apply { deleteRecursively(); mkdirs() }
        val name = item.presentableFullNameAndVersionAndBuild
        try {
            progressManager.withProgress(i18n.tr("Updating {0}", item.presentableFullNameAndVersion)) { progress ->
                Logger.info("$name: downloading ${pkg.url} to $packageFile")
                val download = downloadManager.fileDownloader.getFile(pkg.url, packageFile, pkg.size, downloadManager.registerDownload(pkg.url, progress))
                if (download !is DownloadResult.Downloaded) errorResult("The update ${item.build} was not downloaded: $download")
                Logger.info("$name: verifying $packageFile")
                ApplicationPackageVerifier.verify(pkg, packageFile)
                Logger.info("$name: unpacking into $unpacked")
                ApplicationPackageExtractor(item, packageFile, unpacked).extract()
            }
        } catch (e: Throwable) {
            unpacked.deleteRecursively()
            // Cancellation is rethrown after cleanup so the calling coroutine stops; other
            // failures end the update after logging.
            if (e is CancellationException) throw e
            Logger.error(e, "$name: the update failed")
            return
        } finally {
            packageFile.delete()
        }
        // Reached only when download, verification and unpacking all succeeded.
        osIntegrationManager.runProduct(unpacked, true)
    }

    companion object {
        private const val SELF_APPLICATION_TYPE = "app-manager"

        fun isSelf(applicationType: String): Boolean = applicationType == SELF_APPLICATION_TYPE
    }
}
