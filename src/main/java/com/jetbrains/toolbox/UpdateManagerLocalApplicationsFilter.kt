/*
 * Turns the current remote feed and update settings into an UpdateManagerDecision for the running
 * build. compute reads one snapshot of remotes.remoteFeed and settings.settings, picks the newest
 * allowed self update that is above currentVersion, and collects compatibility issues for it from
 * capabilities. It also finds the feed entry for the running build and builds the list of quality
 * options to show. Log texts come from a string table decoded once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.datamodel.Version
import org.tinylog.kotlin.Logger

internal class UpdateManagerLocalApplicationsFilter(
    private val remotes: RemoteApplicationsAccess,
    private val settings: SettingsManager,
    private val capabilities: Capabilities,
    private val currentVersion: String,
) {
    public fun compute(): UpdateManagerDecision {
        val remoteFeed: List<RemoteFeedItem> = remotes.remoteFeed.value.items
        val updateSettings: UpdateSettings = settings.settings.value.update
        val nextUpdate: RemoteFeedItem? = selectNextUpdate(currentVersion, remoteFeed, updateSettings)
        // Null when the feed has no self item whose build matches currentVersion exactly as a
        // string.
        val currentVersionItem: RemoteFeedItem? = remoteFeed.find { item -> UpdateManagerImpl.isSelf(item.applicationType) && item.build == currentVersion }
        val isAutoUpdateEnabled: Boolean = updateSettings.installAutomatically
        // With no next update there is nothing to check, so the message list is empty rather than
        // null.
        val incompatibilitiesMessage: List<String> = nextUpdate?.let(capabilities::checkCompatibilityIssues) ?: emptyList()
        val filter: SelfUpdateFilter = filterOptionsJSON(settings.settings.value, remoteFeed)
        val updateInfo = UpdateInfo(nextUpdate != null, nextUpdate?.build, nextUpdate?.whatsNew, false, incompatibilitiesMessage = incompatibilitiesMessage, filtersJSON = filter, currentVersionModel = currentVersionItem)
        return UpdateManagerDecision(isAutoUpdateEnabled, nextUpdate, updateInfo)
    }

    private fun selectNextUpdate(currentVersion: String, feed: List<RemoteFeedItem>, update: UpdateSettings): RemoteFeedItem? {

        // Keeps self items whose quality order is at most the chosen filter's order, so with a
        // filter order of 1, items of order 0 and 1 remain and order 2 is dropped.
        val selfUpdates = feed.asSequence()
            .filter { UpdateManagerImpl.isSelf(it.applicationType) }
            .filter { it.quality.order <= update.filter.quality.order }.toList()

        if (selfUpdates.isEmpty()) {
            Logger.info(STRINGS[3])
            return null
        }

        // Takes the first candidate under RemoteFeedItem.compareByVersion and then checks it
        // against the running version.
        val latest: RemoteFeedItem = selfUpdates.sortedWith(RemoteFeedItem.compareByVersion).first()

        // Versions are compared as Version objects, not strings; an equal or lower build gives
        // null, so the running build is never offered as an update.
        if (Version(latest.build) <= Version(currentVersion)) {
            Logger.info(STRINGS[5] + latest.build + STRINGS[0])
            return null
        }

        Logger.info(STRINGS[7] + latest.build)

        return latest
    }

    private fun filterOptionsJSON(settings: SelfSettings, feed: List<RemoteFeedItem>): SelfUpdateFilter {
        val chosen = settings.update.filter.quality
        // Keys are each self item's qualityOrder(); if several items share a key, associate keeps
        // the last one in feed order.
        val options: Map<Int, ApplicationQuality> = feed.filter { item: RemoteFeedItem ->
            UpdateManagerImpl.isSelf(item.applicationType)
        }.associate { it.qualityOrder() to it.quality }

        // A chosen quality with order 0 or an empty name is never added to the options.
        fun shouldPrepend(option: ApplicationQuality) = option.order != 0 && option.name.isNotEmpty()

        // Example: feed orders {0, 2} with a chosen, named quality of order 1 gives {0, 1, 2}; if
        // order 1 was already present, the map is used unchanged.
        val filteredOptions = if (shouldPrepend(chosen) && !options.containsKey(chosen.order)) {
            options.plus(chosen.order to chosen)
        } else options

        // toSortedMap puts the options in ascending order key, whatever their order in the feed.
        val sortedOptions = filteredOptions.toSortedMap().values
        return SelfUpdateFilter(sortedOptions.toList())
    }

    private companion object {
        // Encoded string table, decoded once when the class is loaded.
        private val STRINGS: Array<String> = buildStrings()

        /**
         * Same chunk walk as in the other string tables: 9 slots, a first chunk of 14 characters,
         * each following length read from the character after the previous chunk, and key 77 for
         * both packed strings.
         */
        private fun buildStrings(): Array<String> {
            val table = arrayOfNulls<String>(9)
            var count = 0
            var packed = "/M&\u0009tTqwM!\u001F#_l\u0001}\u0001}%M\u0002o\u000F\$^\u007Fw\u0008<Z;\\>w\u0005*Z\$Hqd\u001F.\u0017tSp#\u0019'\u001Ft\\{f\u0009"
            var packedLength = packed.length
            var chunkLength = 14
            var offset = -1
            next@ while (true) {
                var key = 77
                offset++
                var chunk = packed.substring(offset, offset + chunkLength)
                var lastPart = false
                while (true) {
                    table[count++] = decode(key, toKeyedChars(chunk))
                    offset += chunkLength
                    if (offset < packedLength) {
                        chunkLength = packed[offset].code
                        if (!lastPart) continue@next
                    } else if (lastPart) {
                        @Suppress("UNCHECKED_CAST")
                        return table as Array<String>
                    } else {
                        packed = "}\"W\u0005*Z8[jf\u001E;Z!Jzb\u0019*Z;\\>w\u0005*Z\$Hqd\u001F.\u0017x\u001A\u0001} W\u0005*Z:_fwM:\u000A0[jfM \u001CtNvfM?\u0008;]lb\u0000uZ\u0001}"
                        packedLength = packed.length
                        // A first chunk length of 1 means the second string's first chunk takes
                        // the single-character path in toKeyedChars.
                        chunkLength = 1
                        offset = -1
                    }
                    key = 77
                    offset++
                    chunk = packed.substring(offset, offset + chunkLength)
                    lastPart = true
                }
            }
        }

        private fun toKeyedChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks get an extra XOR with 0x53 before the positional mask is
            // applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            return chars
        }

        /**
         * At index 0 the mask is 78, so with key 77 the first character is XORed with 77 xor 78 =
         * 3.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 78
                    1 -> 32
                    2 -> 2
                    3 -> 55
                    4 -> 25
                    5 -> 119
                    else -> 83
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
