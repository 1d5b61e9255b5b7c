/*
 * Fetches external resources by URI as bytes, capped at MAX_EXTERNAL_RESOURCE_SIZE. Between
 * startSession and endSession, loads reuse one download session; otherwise each load creates its
 * own.
 */
package com.jetbrains.toolbox

private const val MAX_EXTERNAL_RESOURCE_SIZE = 5000000L

class ResourceLoader(private val downloadManager: DownloadManager,
                     private val progressManager: ProgressManager) : ExternalResourceLoader {
  private var session: DownloadSession? = null
  override fun startSession() {
    session = downloadManager.createSession()
  }

  override fun endSession() {
    session = null
  }

  override suspend fun load(uri: String): ByteArray {
    val progress = progressManager.createProgress(uri,
        ActionProgress.ProgressType.HIDDEN)
    val downloadSession = session ?: downloadManager.createSession()
    val result = downloadSession.getAsync(uri, MAX_EXTERNAL_RESOURCE_SIZE, progress)
    // Any result other than Downloaded yields an empty array.
    return if (result.first is DownloadResult.Downloaded) {
      result.second
    }
    else {
      ByteArray(0)
    }
  }
}
