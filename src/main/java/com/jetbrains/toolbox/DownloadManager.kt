/*
 * Declares what a download service exposes: a download directory with cleanup, sessions, per-URL
 * progress registration, a timeout and a downloader.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Duration

interface DownloadManager {
  val downloadDirectory: File
  fun createSession(): DownloadSession
  fun cleanupDownloadDirectory(forceClear: Boolean)
  fun registerDownload(url: String, progress: ActionProgress): ActionProgress
  val networkDownloadTimeout: Duration
  val fileDownloader: FileDownloader
}
