/*
 * Downloads a list of application feeds and every feed they include, parses them, and merges their
 * items, services, patches and properties into one result. updateFeeds walks the feeds
 * breadth-first from a queue, skips any URL already seen so include cycles end, and records a
 * FeedDownloadStatus for each location in the public statuses map. When a download fails, the last
 * copy parsed for that location is reused, unless the failure was marked as a skippable
 * unauthorized feed. All downloads of one call share a single session.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.download.getTokenOrThrow
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

class ApplicationFeedDownloader(
  private val downloadManager: DownloadManager,
  private val feedJsonLoader: ApplicationFeedJSONLoader,
  private val accountManager: AccountManager,
) {
  private val lastFeeds = ConcurrentHashMap<FeedLocation, ParsedApplicationFeedJSON>()

  val statuses = ConcurrentHashMap<FeedLocation, FeedDownloadStatus>()

  suspend fun updateFeeds(feeds: List<FeedLocation>): ApplicationFeedDownloaderResult {
    val session = downloadManager.createSession()
    val parsed = mutableListOf<ParsedApplicationFeedJSON>()
    val seen = mutableSetOf<String>()
    val pending = ArrayDeque(feeds)
    while (pending.isNotEmpty()) {
      val location = pending.removeFirst()
      // Seen is keyed on the URL, so two locations with the same URL but different settings are
      // downloaded only once, under the first one queued.
      if (!seen.add(location.url)) continue

      val status = FeedDownloadStatus()
      statuses[location] = status
      val feed = try {
        // The session is added to the coroutine context as an element, so code below can look it
        // up by its Key.
        withContext(session) { download(session, location, status) }.also {
          status.successful = true
          lastFeeds[location] = it
        }
      } catch (t: Throwable) {
        if (status.suppressError) Logger.info("Feed ${location.url} skipped: ${t.message}")
        else Logger.error(t, "Cannot update the feed ${location.url}: ${t.message}")
        // Falls back to the previous good copy for this location. A null drops the feed and its
        // includes from this update.
        if (status.suppressError) null else lastFeeds[location]
      }
      if (feed != null) {
        parsed += feed
        // The included feeds of a fallback copy are queued as well.
        pending += feed.includedFeeds
      }
    }

    return ApplicationFeedDownloaderResult(
      feedItems = parsed.flatMap { it.feedItems },
      services = parsed.flatMap { it.services },
      patchItems = parsed.flatMap { it.patches },
      properties = parsed.fold(FeedProperties()) { all, feed -> all + feed.properties },
    )
  }

  private suspend fun download(session: DownloadSession, location: FeedLocation, status: FeedDownloadStatus): ParsedApplicationFeedJSON {
    val authorization = location.authenticator?.let {
      try {
        it.getTokenOrThrow(accountManager).authorizationHeader
      } catch (t: Throwable) {
        // Marks the failure as skippable before rethrowing when the location allows skipping
        // unauthorized updates. updateFeeds then logs it at info level and does not reuse the old
        // copy.
        status.suppressError = location.shouldSkipUpdateWhenUnauthorized
        throw t
      }
    }
    val (result, bytes) = session.getAsync(location.url, MAX_FEED_SIZE, null, authorization, location.shouldSkipUpdateWhenUnauthorized)
    if (!result.isSuccessful) errorResult("The feed ${location.url} was not downloaded: $result")
    return feedJsonLoader.parse(location.url, bytes)
  }

  private companion object {
    /**
     * Upper limit on a feed's size in bytes, passed to getAsync: 64 MiB.
     */
    const val MAX_FEED_SIZE = 64L * 1024 * 1024
  }
}
