/*
 * Streams a URL's body into a file on the IO dispatcher, checking for cancellation before each
 * read and reporting the bytes received to the progress after each chunk. It uses a copy of the
 * session's HTTP client with caching off and the manager's timeout for both connecting and
 * reading. A size that differs from a positive expected size, or an IO error, deletes the partial
 * file.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class FileDownloaderImpl(private val downloadManager: DownloadManager) : FileDownloader {
    override suspend fun getFile(
        url: String,
        targetFile: File,
        exactSize: Long,
        progress: ActionProgress,
        authorization: String?
    ): DownloadResult = withContext(Dispatchers.IO) {
        val timeout = downloadManager.networkDownloadTimeout
        val client = downloadManager.createSession().httpClient.newBuilder()
            .cache(null).connectTimeout(timeout).readTimeout(timeout).build()
        val call = client.newCall(createNewRequest(url, authorization).get().build())
        try {
            call.await().use { response ->
                val body = response.body
                // A failed status or a missing body is converted directly, before any file is
                // written.
                if (!response.isSuccessful || body == null) return@withContext toDownloadResult(response)
                // A positive expected size takes precedence over the header. Without it,
                // contentLength may be -1 when the server sends no length, and that value goes
                // into the progress unchanged.
                val total = if (exactSize > 0) exactSize else body.contentLength()
                var received = 0L
                targetFile.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    targetFile.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Stops between chunks once the coroutine is cancelled.
                            ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            received += count
                            progress.update(received, total)
                        }
                    }
                }
                // An exactSize of zero or less disables this check. For example, expecting 1000
                // bytes and receiving 998 deletes the file and returns Failed.
                if (exactSize > 0 && received != exactSize) {
                    targetFile.delete()
                    return@withContext DownloadResult.Failed("$url: got $received bytes, expected $exactSize")
                }
                when (val result = toDownloadResult(response, received)) {
                    is DownloadResult.Downloaded -> result.copy(file = targetFile)
                    else -> result
                }
            }
        } catch (e: IOException) {
            targetFile.delete()
            // A cancelled call surfaces as an IOException from the read; isCanceled tells it apart
            // from a network error.
            if (call.isCanceled()) DownloadResult.Cancelled else toDownloadResult(e, url)
        }
    }
}
