package com.jetbrains.toolbox

import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.tinylog.kotlin.Logger

/**
 * Makes the download sessions, each with the proxy and certificates in effect when it is made, and keeps the
 * download directory (downloaded packages and the HTTP cache) under the program's data.
 */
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

    /** Empties the directory when forced; otherwise, with no download running, removes what has lain there a day. */
    override fun cleanupDownloadDirectory(forceClear: Boolean) {
        val oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        if (!forceClear && runningDownloads().isNotEmpty()) return
        downloadDirectory.listFiles()?.filter { forceClear || it.lastModified() < oldest }?.forEach {
            if (!it.deleteRecursively()) Logger.warn("Cannot remove $it from the download directory")
        }
    }

    /** The progress of the running download of [url] if there is one, else [progress], now registered for it. */
    override fun registerDownload(url: String, progress: ActionProgress): ActionProgress {
        runningDownloads()
        return downloads.putIfAbsent(url, progress) ?: progress
    }

    private fun runningDownloads(): Collection<ActionProgress> =
        downloads.values.apply { removeIf { it.data.value.closed } }
}
