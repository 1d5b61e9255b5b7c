package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.InstallationHistory
import com.jetbrains.toolbox.datamodel.InstallationHistoryEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toISOString
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.Instant

open class LocalApplicationsHistory(
    private val myHistoryFilePath: File,
    private var myHistory: InstallationHistory
) {
    private val myItems: MutableList<RemoteFeedItem> = mutableListOf()

    init {
        loadEntries()
    }

    private fun loadEntries() {
        for (e in myHistory.history) {
            if (e.item.isValid()) {
                try {
                    analyzeNewEntry(e)
                } catch (e: Throwable) {
                    Logger.debug(e.message)
                    myItems.clear()
                    myHistory = InstallationHistory()
                    return
                }
            } else {
                Logger.debug(strings[9])
            }
        }
    }

    fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, timestamp: Instant = Instant.now()) {
        if (action == HistoryAction.Install) {
            myHistory = InstallationHistory()
            myItems.clear()
        }
        val feedItem = item.feedItem
        val entry = InstallationHistoryEntry(action, feedItem, timestamp.toISOString())
        try {
            analyzeNewEntry(entry)
            myHistory.history.add(entry)
            saveHistory(myHistoryFilePath, myHistory)
        } catch (e: Throwable) {
            Logger.debug(e, strings[12])
            myItems.clear()
            myHistory = InstallationHistory()
            try {
                saveHistory(myHistoryFilePath, myHistory)
            } catch (e: Throwable) {
                Logger.error(e, strings[10] + myHistoryFilePath)
            }
        }
    }

    private fun analyzeNewEntry(entry: InstallationHistoryEntry) {
        return when (entry.action) {
            HistoryAction.Install, HistoryAction.Update -> myItems.add(0, entry.item)
            HistoryAction.Rollback, HistoryAction.Downgrade -> {
                if (myItems.size >= 2) {
                    myItems.removeAt(0)
                    if (myItems.first() != entry.item) {
                        Logger.debug(strings[15] + myItems.first() + strings[18] + entry.item)
                    }
                } else {
                    throw Exception(strings[13] + myHistoryFilePath)
                }
            }
            else -> Unit
        }
    }

    val history: List<InstallationHistoryEntry>
        get() = myHistory.history

    fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
        return if (feedItemsFromDisk.size < 2) {
            null
        } else {
            val rollbackItem: RemoteFeedItem? = getRollbackItem(feedItemsFromDisk[0].build)
            if (rollbackItem != null) {
                feedItemsFromDisk.firstOrNull() { it.build == rollbackItem.build }
            } else {
                null
            }
        }
    }

    fun getRollbackItem(currentBuild: String): RemoteFeedItem? {
        return myItems.firstOrNull { it.build != currentBuild && it.expirationDate?.isBefore(Instant.now()) != true }
    }

    fun sortDiskItems(feedItemsFromDisk: List<LocalFeedItem>): List<LocalFeedItem> {
        if (feedItemsFromDisk.size < 2) {
            return feedItemsFromDisk
        }
        var left = feedItemsFromDisk.toMutableList()
        val result = mutableListOf<LocalFeedItem>()
        for (item in myItems) {
            val foundItems = left.filter { it.build == item.build }
            result.addAll(foundItems)
            left.removeAll(foundItems)
            Logger.debug(strings[7] + item.applicationType + " " + item.build + strings[4])
        }
        result.addAll(left)
        return result
    }

    val items: List<RemoteFeedItem>
        get() = myItems

    open fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem {
        if (myItems.isNotEmpty()) {
            for (item in myItems) {
                val foundItem = feedItemsFromDisk.firstOrNull { item.build == it.build }
                if (foundItem != null) {
                    return foundItem
                }
            }
            Logger.debug(strings[0])
        }
        val fallback = feedItemsFromDisk.first()
        addHistoryEntry(fallback, HistoryAction.Install)
        return fallback
    }

    companion object {
        private val strings = decodeArray0("", "")

        // Splits the two encoded blocks into length-prefixed parts and decodes each of them
        private fun decodeArray0(first: String, second: String): Array<String> {
            val decoded = arrayOfNulls<String>(20)
            var count = 0
            for ((blob, seed, firstLength) in listOf(Triple(first, 48, 'G'.code), Triple(second, 89, '\t'.code))) {
                var pos = 0
                var length = firstLength
                while (true) {
                    decoded[count++] = decodeWithXor(seed, toXorKey(blob.substring(pos, pos + length)))
                    pos += length
                    if (pos >= blob.length) {
                        break
                    }
                    length = blob[pos++].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toXorKey(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        private fun decodeWithXor(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 89
                    1 -> 44
                    2 -> 9
                    3 -> 28
                    4 -> 45
                    5 -> 64
                    else -> 120
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun loadHistory(path: File): InstallationHistory {
            return try {
                jsonx.decodeFromString(InstallationHistory.serializer(), path.readText())
            } catch (e: Throwable) {
                InstallationHistory().apply {
                    saveHistory(path, this)
                    Thread.sleep(10)
                }
            }
        }

        private fun saveHistory(path: File, history: InstallationHistory) {
            return path.writeText(jsonx.encodeToString(InstallationHistory.serializer(), history))
        }

        fun fromFile(path: File): LocalApplicationsHistory {
            return LocalApplicationsHistory(path, loadHistory(path))
        }
    }
}
