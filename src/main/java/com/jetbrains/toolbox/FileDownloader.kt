/*
 * Abstracts a suspending download of a URL into a target file, reporting progress and returning a
 * DownloadResult.
 */
package com.jetbrains.toolbox

import java.io.File

interface FileDownloader {
    suspend fun getFile(
        url: String,
        targetFile: File,
        exactSize: Long,
        progress: ActionProgress,
        authorization: String? = null
    ): DownloadResult
}
