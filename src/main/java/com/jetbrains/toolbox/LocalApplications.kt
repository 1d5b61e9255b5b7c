/*
 * Holds three observable lists: tools this program manages, tools found on the machine, and
 * channels with an install in progress. updateLocalFeed and updateDetectedFeed refill the first
 * two from their feeds on the IO dispatcher. setInstalling adds or drops one channel's pending
 * item. A one-shot deferred lets callers suspend until the first detection pass has ended, whether
 * it worked or failed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class LocalApplications(
    private val localFeed: LocalApplicationsFeed,
    private val detectedFeed: DetectedApplicationsFeed,
) : LocalChannelProvider, LocalFeedItemsProvider {
    private val myLocalItems = MutableStateFlow<List<LocalFeedItem>>(emptyList())
    private val myDetectedItems = MutableStateFlow<List<LocalFeedItem>>(emptyList())
    private val myInstallingItems = MutableStateFlow<Map<LocalChannel, RemoteFeedItem>>(emptyMap())
    private val myInitialDetection = CompletableDeferred<Unit>()

    @get:JvmName("localItemsFlow")
    val localItems: StateFlow<List<LocalFeedItem>> = myLocalItems.asStateFlow()

    @get:JvmName("detectedItemsFlow")
    val detectedItems: StateFlow<List<LocalFeedItem>> = myDetectedItems.asStateFlow()

    override fun getLocalItems(): StateFlow<List<LocalFeedItem>> = localItems

    override fun getDetectedItems(): StateFlow<List<LocalFeedItem>> = detectedItems

    override fun getInstallingItems(): StateFlow<Map<LocalChannel, RemoteFeedItem>> = myInstallingItems.asStateFlow()

    /**
     * detected is passed twice, so a detected channel is also marked unique and a managed one is
     * not.
     */
    override fun getChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): LocalChannel =
        LocalChannel(detected, dir, applicationId, channelId, detected)

    override fun isInstalling(channel: LocalChannel): Boolean = myInstallingItems.value.containsKey(channel)

    fun setInstalling(channel: LocalChannel, item: RemoteFeedItem?) {
        // A null item removes the channel, and any other item adds it or replaces the one stored.
        // Both happen in a single atomic update of the map.
        myInstallingItems.update { if (item == null) it - channel else it + (channel to item) }
    }

    suspend fun updateLocalFeed() {
        // Unlike detection below, an exception from the local feed reaches the caller and leaves
        // the previous list in place.
        myLocalItems.value = withContext(Dispatchers.IO) { localFeed.fetchLocalItems(this@LocalApplications) }
    }

    suspend fun updateDetectedFeed() {
        try {
            myDetectedItems.value = withContext(Dispatchers.IO) { detectedFeed.detectedItems(this@LocalApplications) }
        } catch (e: Throwable) {
            Logger.error(e, "Detection of the installed tools failed")
        } finally {
            // Completing in finally lets awaitInitialDetection resume even when detection throws.
            // Later passes call complete again, but a deferred completes only once, so those calls
            // change nothing.
            myInitialDetection.complete(Unit)
        }
    }

    suspend fun awaitInitialDetection() = myInitialDetection.await()
}
