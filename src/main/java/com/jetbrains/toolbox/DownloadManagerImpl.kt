/*
 * Owns the download directory, creates download sessions and a file downloader, and tracks running
 * downloads by URL. Each URL maps to the progress of its first registered download. Closed
 * progresses are pruned whenever the running set is read, so a finished download frees its URL.
 * Cleaning the directory is skipped while downloads run, unless forced.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.tinylog.kotlin.Logger

class DownloadManagerImpl(
    private val settingsManager: SettingsManager,
    private val certificateManager: CertificateManager,
    override val downloadDirectory: File = StandardPaths.appLocalDataLocationFile / "download",
    override val networkDownloadTimeout: Duration = Duration.ofMinutes(1)
) : DownloadManager {
    private val downloads = ConcurrentHashMap<String, ActionProgress>()

    init {
        downloadDirectory.mkdirs()
    }

    override val fileDownloader: FileDownloader = FileDownloaderImpl(this)

    override fun createSession(): DownloadSession = DownloadSessionImpl(settingsManager, certificateManager, this)

    override fun cleanupDownloadDirectory(forceClear: Boolean) {
        // Without force, only entries last modified more than a day ago are removed.
        val oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        if (!forceClear && runningDownloads().isNotEmpty()) return
        downloadDirectory.listFiles()?.filter { forceClear || it.lastModified() < oldest }?.forEach {
            if (!it.deleteRecursively()) Logger.warn("Cannot remove $it from the download directory")
        }
    }

    override fun registerDownload(url: String, progress: ActionProgress): ActionProgress {
        // Prunes closed progresses first, so a URL whose earlier download has finished can be
        // registered again.
        runningDownloads()
        return downloads.putIfAbsent(url, progress) ?: progress
    }

    private fun runningDownloads(): Collection<ActionProgress> =
        downloads.values.apply { removeIf { it.data.value.closed } }
}
