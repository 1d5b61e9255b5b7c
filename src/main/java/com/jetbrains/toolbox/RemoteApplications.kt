/*
 * Keeps the remote application feed in a state flow that readers observe. The feed can be filled
 * early from bundled resource feeds, or by updateRemoteFeed, which downloads from the configured
 * locations and runs the result through the feed filter. The first successful update releases a
 * semaphore, and awaitFirstFeedUpdate waits on that semaphore. Log messages come from a string
 * table built once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.filter.FeedFilterManager
import com.jetbrains.toolbox.feed.FeedLocationProvider

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import org.tinylog.kotlin.Logger

/**
 * Holds the remote application feed, loaded either from bundled resources or downloaded from the feed locations.
 */
class RemoteApplications(
    private val feedFilter: FeedFilterManager,
    private val feedLocationProvider: FeedLocationProvider,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val applicationFeedDownloader: ApplicationFeedDownloader,
) : RemoteApplicationsAccess {
    /**
     * Starts empty so collectors have a value before any feed is loaded.
     */
    private val myRemoteFeed = MutableStateFlow(RemoteFeed(emptyList(), emptyList(), emptyList()))
    override val remoteFeed: StateFlow<RemoteFeed> = myRemoteFeed.asStateFlow()
    /**
     * Created with its only permit already taken, so availablePermits is 0 and
     * awaitFirstFeedUpdate suspends until updateRemoteFeed releases it.
     */
    private val myFirstFeedLoadLock = Semaphore(1, 1)

    /**
     * Populates the feed with the hardcoded applications that ship with the app.
     */
    fun preloadFeedFromResources() {
        Logger.debug(lookupStrings[12])
        try {

            // Each resource path is read fully and parsed. Feed items and services from all
            // bundled feeds are concatenated, and the patch list stays empty.
            val parsed: List<ParsedApplicationFeedJSON> = feedLocationProvider.feedsFromResources()
                .map {
                    val feed = javaClass.getResourceAsStream(it).use { stream -> stream.readAllBytes() }
                    applicationFeedJSONLoader.parse(it, feed)
                }

            myRemoteFeed.value = RemoteFeed(parsed.flatMap { it.feedItems }, emptyList(), parsed.flatMap { it.services })
        } catch (t: Throwable) {
            // The feed is assigned only after every resource parses, so any failure leaves the
            // previous value in place.
            Logger.error(t, lookupStrings[5])
            return
        }
    }

    override suspend fun updateRemoteFeed() {
        Logger.debug(lookupStrings[8])
        // The downloaded response is filtered before it is checked or published.
        val feedDataLocations = feedLocationProvider.feeds()
        val response = applicationFeedDownloader.updateFeeds(feedDataLocations)
        val filtered = feedFilter.filter(response)
        // at least one item is required for the app to proceed.
        if (filtered.feedItems.isEmpty()
            && filtered.patchItems.isEmpty()
            && filtered.services.isEmpty()
        ) {
            Logger.warn(lookupStrings[7])
            errorResult(lookupStrings[2])
        }
        Logger.warn(lookupStrings[1] + filtered.feedItems.size + lookupStrings[3] + filtered.patchItems.size + lookupStrings[11])
        myRemoteFeed.value = RemoteFeed(filtered.feedItems, filtered.patchItems, filtered.services)
        // Releasing only at zero permits opens the gate on the first update; later updates see one
        // permit and skip this step. Two concurrent updates can both see zero, and the second
        // release then throws, which is swallowed.
        if (myFirstFeedLoadLock.availablePermits == 0) {
            try {
                myFirstFeedLoadLock.release()
            } catch (e: IllegalStateException) {
                // prevent java.lang.IllegalStateException: Semaphore is released more often than acquired
            }
        }
    }

    /**
     * Takes the permit and returns it at once. Before the first update this suspends; afterwards
     * the permit stays free, so it returns immediately.
     */
    suspend fun awaitFirstFeedUpdate() {
        myFirstFeedLoadLock.withPermit {
            /* empty block: just suspend until the 1st update has happened. */
        }
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded.
        private val lookupStrings: Array<String> = run {
            val strings = ArrayList<String>(15)
            // Each entry pairs an encoded text with the length of its first chunk. Start is
            // pre-incremented past a length character, so the first chunk begins at index 0. After
            // each chunk, the next character's code gives the next chunk's length. For a first
            // length of 1, the chunk is index 0, index 1 holds the next length, and that chunk
            // starts at index 2.
            for ((encoded, firstLength) in listOf("H\u0015\u0013Bw \u001Dqx'B\u007F+Ia(%Fn*\u000D.x4\u000FH:)\u000Cq<aBt;\u001B}=2\u000B:?\u0008`;)Bio\u0006fx2Bh9\u0000w=2\u0007m*\u001Bqx%Hm!\u0005{9%B~\u000AaBt;\u001B}=2\u000B:\u0001H.\u0002Ft!\u0006`x-H{+I`0\$\u0007|*\u000Cp+aTr&\u0019d=%\u0007m&\u001D|x5O\u007Fo\u0019f7&U{\"\u0001H!\u0015O\u007Fo\u000D{//Ku.\u000Dq<aA\u007F*\u000Dgx)Hv+Iz75Os!\u000E" to 1, "\u0014W~.\u001D}6&\u0007n'\u000C4*\$Ju;\u000C4>\$B~\u0001H\u0001H\u0008aW{;\u000A|=2*\u000DH{+\u0000z?aSr*Ir=\$Cio\u001A|11W\u007F+Ic15O:;\u0001qx1Uu(\u001Bu5\u0001H\u0001H" to 24)) {
                var start = -1
                var chunkLength = firstLength
                while (true) {
                    start++
                    strings += decodeString(124, decodeChars(encoded.substring(start, start + chunkLength)))
                    start += chunkLength
                    if (start >= encoded.length) {
                        break
                    }
                    chunkLength = encoded[start].code
                }
            }
            strings.toTypedArray()
        }

        /**
         * Only one-character chunks get an extra xor with 0x24 before the common pass. Longer
         * chunks pass through unchanged.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with key xor a mask chosen by index mod 7, so index 8 uses the same
         * mask as index 1. Interning makes equal results share one instance.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 61
                    1 -> 91
                    2 -> 102
                    3 -> 51
                    4 -> 21
                    5 -> 104
                    else -> 36
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
