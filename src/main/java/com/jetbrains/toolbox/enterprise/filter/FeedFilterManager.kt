/*
 * Declares the contract for reducing a downloaded application feed result.
 */
package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.toolbox.ApplicationFeedDownloaderResult

interface FeedFilterManager {
    suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult
}
