/*
 * Keeps a newest-first stack of feed items by replaying the install, update, rollback and
 * downgrade entries of an installation history, and stores that history as JSON in a file.
 * fromFile reads the file, and the constructor replays its entries into the stack. addHistoryEntry
 * replays each new entry before appending it and saving the file. If any replay fails, both the
 * stack and the history are cleared. The read methods use the stack to choose the active item or a
 * rollback target, and to order the items found on disk.
 */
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

/**
 * myHistory is replaced, not edited, whenever an Install entry arrives or a replay fails.
 */
open class LocalApplicationsHistory(
    private val myHistoryFilePath: File,
    private var myHistory: InstallationHistory
) {
    /**
     * Index 0 is the most recent item: Install and Update push to the front, and Rollback and
     * Downgrade pop from it.
     */
    private val myItems: MutableList<RemoteFeedItem> = mutableListOf()

    init {
        loadEntries()
    }

    /**
     * Entries with invalid items are skipped. The first replay exception clears the stack and the
     * history in memory only, because the file is not rewritten here.
     */
    private fun loadEntries() {
        for (entry in myHistory.history) {
            if (entry.item.isValid()) {
                try {
                    analyzeNewEntry(entry)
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

    /**
     * An Install starts a fresh history, so afterwards only that entry remains. For example, with
     * the stack [B, A], a Rollback pops B and leaves [A].
     */
    fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, timestamp: Instant = Instant.now()) {
        if (action == HistoryAction.Install) {
            myHistory = InstallationHistory()
            myItems.clear()
        }
        val feedItem = item.feedItem
        val entry = InstallationHistoryEntry(action, feedItem, timestamp.toISOString())
        try {
            // Replaying before appending means an entry that throws is never added. The catch then
            // clears everything and saves an empty history.
            analyzeNewEntry(entry)
            myHistory.history.add(entry)
            saveHistory(myHistoryFilePath, myHistory)
        } catch (e: Throwable) {
            Logger.debug(e, strings[12])
            myItems.clear()
            myHistory = InstallationHistory()
            // If saving the empty history also fails, the error is only logged, and the cleared
            // state stays in memory.
            try {
                saveHistory(myHistoryFilePath, myHistory)
            } catch (e: Throwable) {
                Logger.error(e, strings[10] + myHistoryFilePath)
            }
        }
    }

    private fun analyzeNewEntry(entry: InstallationHistoryEntry) {
        when (entry.action) {
            // A repeated install of the same build is pushed again, so the stack can hold
            // duplicates.
            HistoryAction.Install, HistoryAction.Update -> myItems.add(0, entry.item)
            HistoryAction.Rollback, HistoryAction.Downgrade -> {
                // A rollback needs at least two items, because it drops the front and then reads
                // the new front. With one item or none, it throws, and the caller clears the
                // history.
                if (myItems.size >= 2) {
                    myItems.removeAt(0)
                    // A mismatch is only logged: the stack keeps its own next item, not
                    // entry.item.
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

    /**
     * Disk item 0 is treated as the current build. The result is the first disk item whose build
     * matches the rollback item. It is null when there are fewer than two disk items or no build
     * matches.
     */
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
        // A null expirationDate fails the `== true` check, so the item counts as not expired. For
        // example, with the stack [C, B, A], the current build C and B expired, the result is A.
        return myItems.firstOrNull { it.build != currentBuild && it.expirationDate?.isBefore(Instant.now()) != true }
    }

    /**
     * Orders disk items by their position in the stack, and appends unmatched items in their
     * original order. For example, with the stack [B, A] and the disk [A, X, B], the result is [B,
     * A, X].
     */
    fun sortDiskItems(feedItemsFromDisk: List<LocalFeedItem>): List<LocalFeedItem> {
        if (feedItemsFromDisk.size < 2) {
            return feedItemsFromDisk
        }
        var left = feedItemsFromDisk.toMutableList()
        val result = mutableListOf<LocalFeedItem>()
        for (item in myItems) {
            val foundItems = left.filter { it.build == item.build }
            result.addAll(foundItems)
            // removeAll drops every equal element, so a build listed twice in the stack matches
            // nothing the second time.
            left.removeAll(foundItems)
            Logger.debug(strings[7] + item.applicationType + " " + item.build + strings[4])
        }
        result.addAll(left)
        return result
    }

    /**
     * Returns the backing list itself, so callers see later changes.
     */
    val items: List<RemoteFeedItem>
        get() = myItems

    /**
     * feedItemsFromDisk must not be empty, or first() throws. The fallback records an Install,
     * which resets the history so that only that item remains.
     */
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
        private val strings = decodeArray0("'s\u0019Nh\u0019\$\u000D<_^r\u001Dh\u001Dt\\\u000Cu\u0019;\u001DsKU=\u0019;IsW\u000Cy\u0019;\u00020\u0019X|\u001B!\u0007{\u0019Xu\u0015h\u000FuK_iP'\u0007y\u0001<\u0001<\u0001<\u0006IzVYs\u0014\u0001<\u0001<\u0015&n]Io\u0019&\u000E<[U=\u0018!\u001AhV^dJh\u0001<!:wP\\m\u0019&\u000E<XB=\u0019&\u001F}UEyP \u0000oMCo\u0009h\u000CrM^d", "C\u001A%)\u00109Oo\u0001p6\u0015oD \u00018 TqHs\u0001?7\u000D9UoU\u0001U\u001DC\u001A%)\u00109Oo\u0001p\$\u0010}\u0001aU8,\u0007mNr\u000Cp \u001AmSy+N\u001A\$e\u0011wNu\u00128e\u001CpRt\u001A\"<T|Ot\u00079 \u00079UoU\"*\u0018u\u0001b\u00143.TpO \u0001U#R\u001A<)\u0016xBkU\$\$\u0006~DtU=,\u0007t@t\u00168\u007FT|Yp\u001031\u0011}\u0001\u0001U\u0001U\u0009 \u0017%1T~NtU\u0001U")

        // Splits the two encoded blocks into length-prefixed parts and decodes each of them
        private fun decodeArray0(first: String, second: String): Array<String> {
            // The unchecked cast assumes the two blocks together fill all 20 slots.
            val decoded = arrayOfNulls<String>(20)
            var count = 0
            // Each block gives its seed and the length of its first part. Each later part's length
            // is the code of the character just before it.
            for ((blob, seed, firstLength) in listOf(Triple(first, 48, 58), Triple(second, 89, 30))) {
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

        /**
         * A one-character part gets an extra XOR with 0x78 on its only character.
         */
        private fun toXorKey(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        private fun decodeWithXor(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters and is combined with the block's seed.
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

        /**
         * Any read or parse failure, including a missing file, writes an empty history to the path
         * and returns it. If that save throws, the exception escapes to fromFile.
         */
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
            // Overwrites the whole file with the full history each time.
            return path.writeText(jsonx.encodeToString(InstallationHistory.serializer(), history))
        }

        /**
         * Loads or creates the file's history before construction, so the init replay sees the
         * stored entries.
         */
        fun fromFile(path: File): LocalApplicationsHistory {
            return LocalApplicationsHistory(path, loadHistory(path))
        }
    }
}
