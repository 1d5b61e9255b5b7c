/*
 * Tracks the disk space used by installed tools, the download directory and leftover IDE
 * directories, and publishes the totals as one DiskUsage state flow. recalculateSize and
 * updateIDELeftoverSize each fill their own fields of that state by copying it, so neither
 * overwrites the other's results. clearDownloadCache and removeLeftoverIDEDirs lower the figures
 * after deleting files. A coroutine started at construction watches the flow and reports
 * leftover-directory statistics once the value has stayed unchanged for 30 seconds. Log and event
 * texts come from three string tables, each built once by decodeStringTable.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.States
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds

/**
 * Directory sizes of installed tools are cached per path in myPrecalculatedSize across calls, so
 * each tool is measured only once until its directory disappears.
 */
class ApplicationDiskUsageImpl(
    private val downloadManager: DownloadManager,
    private val statisticsManager: StatisticsManager,
    private val settingsManager: SettingsManager
) : ApplicationDiskUsage {
    /**
     * All writes go through update with copy, which retries its lambda when another thread changed
     * the value meanwhile, so concurrent methods keep each other's fields.
     */
    private val _diskUsage = MutableStateFlow(DiskUsage())
    override val diskUsage: StateFlow<DiskUsage> = _diskUsage.asStateFlow()

    /**
     * launch in the init block reads this context at once, so it must stay declared above init,
     * because property initializers and init blocks run in declaration order. SupervisorJob keeps
     * a failing child from cancelling the scope.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    init {
        launch {
            // debounce is given milliseconds here, so 30 seconds becomes 30000.
            val debounceDelay = 30.seconds
            // We send statistics with debounce
            var previousDiskUsage = diskUsage.value

            // A value is passed on only after no newer one arrives for 30 seconds, so a burst of
            // updates, such as directories removed one by one, yields one report.
            diskUsage.debounce(debounceDelay.inWholeMilliseconds).collect {
                // The state can change and return to the same value inside one window. This check,
                // seeded with the starting value, keeps such a value and the untouched initial
                // state from being reported.
                if (previousDiskUsage != it) {
                    submitStatistics(it)

                    previousDiskUsage = it
                }
            }
        }
    }

    /**
     * A cache of the sizes of all the paths that are already processed
     */
    private val myPrecalculatedSize = ConcurrentHashMap<String, Long>()

    /**
     * Only groups that are not detected count, and inside each group an item installed in the
     * group's own local directory is skipped. Example: base /t with items at /t, /t/1 and /t/2
     * adds only the sizes of /t/1 and /t/2. The download size is refreshed in the same update.
     */
    fun recalculateSize(entries: List<ApplicationManagerModelLocalEntry>) {
        var toolsSize: Long = 0
        Logger.info(strings[9])

        for (group in entries) {
            if (!group.isDetected()) {
                val basePath: String = group.getLocalItem().installDir

                group.getInstalledItems().forEach { item ->
                    val itemInstallPath = item.installDir

                    if (basePath != itemInstallPath) {
                        // computeIfAbsent measures a path only the first time it is seen. Later
                        // calls reuse the cached size even if the directory has grown, until
                        // deleteOutdatedKeys drops the path after it no longer exists.
                        toolsSize += myPrecalculatedSize.computeIfAbsent(itemInstallPath) {
                            getDirectoryInfo(File(itemInstallPath)).size
                        }
                    }
                }
            }
        }
        // Runs after the loop, so the paths of tools removed since the last call leave the cache.
        deleteOutdatedKeys()

        Logger.info("${strings[5]}${toolsSize.humanFileSize(1)}")

        // The download directory is measured on every call and is not cached, and the copy keeps
        // the leftover list set by other methods.
        _diskUsage.update { it.copy(applicationSize = toolsSize, downloadSize = getDirectoryInfo(downloadManager.downloadDirectory).size) }
    }

    override suspend fun clearDownloadCache() {
        withContext(Dispatchers.IO) {
            downloadManager.cleanupDownloadDirectory(forceClear = true)

            // Zero is stored without measuring the directory again; the next recalculateSize call
            // replaces it with the measured size.
            _diskUsage.update { it.copy(downloadSize = 0L) }
        }
    }

    /**
     * Delete keys from the [myPrecalculatedSize] map whose paths no longer exist.
     */
    private fun deleteOutdatedKeys() {
        // Keys are collected into a list first and removed afterwards, so the map is not changed
        // while its key view is being filtered.
        val outdatedKeys = myPrecalculatedSize.keys.filter { key ->
            !File(key).exists()
        }
        outdatedKeys.toList().forEach { myPrecalculatedSize.remove(it) }
    }

    /**
     * Rebuilds the leftover list from old directories found through feed directory patterns. It
     * drops default directories of undetected local instances, directories reported for any
     * installed application, and directories modified within the grace period. The result replaces
     * leftoverIDEDirectoryInfo as a whole.
     */
    suspend fun updateIDELeftoverSize(model: ApplicationManagerModel, osIntegrationManager: OSIntegrationManager) {
        return withContext(Dispatchers.IO) {
            // Inside this block strings resolves to UpdateIdeStrings.strings, the innermost
            // implicit receiver, not to the companion table, so the indices below refer to that
            // table.
            with(UpdateIdeStrings) {
                val feedItems = model.remoteEntries.map { it.rootItem }
                // A feed item counts only when its intelliJPlatform is present and its pattern
                // list is non-empty; a null platform yields null, which isNullOrEmpty treats as
                // empty.
                val isDirectoryPatternsConfigured = feedItems.any { !it.intelliJPlatform?.directoryPatterns.isNullOrEmpty() }

                if (!isDirectoryPatternsConfigured) {
                    Logger.debug(strings[7])
                    // Returning here leaves the previous leftover list in the state unchanged.
                    return@withContext
                } else {
                    Logger.debug(strings[0])
                }

                val localItems = model.localEntries

                // Applications come from every installed item, detected or not, so a directory
                // reported for any of them is kept below.
                val installedApplications = localItems.map { group ->
                    group.getInstalledItems().map { Application.toApplication(it.feedItem) }
                }.flatten().toSet()

                // Only the local instances that were not detected
                val additionalInstances = localItems.map { it.getInstalledItems() }.flatten().filterNot { it.isDetected }

                // detect default config directories
                val defaultConfigDirectories = additionalInstances.mapNotNull { it.feedItem.intelliJPlatform?.defaultConfigDirectories }

                // expand environment variables and coerce it into path
                val normalizedDefaultConfigDirs = defaultConfigDirectories.map {
                    // Each default entry contributes four paths. After environment variables are
                    // expanded and the paths are made absolute, they form a set that is compared
                    // exactly with absolute leftover paths.
                    listOf(it.system, it.config, it.logs, it.plugins)
                }.flatten().map { File(expandEnvironmentVariables(it)).absolutePath }.toSet()

                // Feed items whose applicationType equals strings[3] are left out. Each remaining
                // item's patterns go to getOldPaths, whose name and path pairs become entries
                // without size info, with the application renamed to the found display name.
                val oldConfigDirs = feedItems.filter {
                    it.applicationType != strings[3]
                }.map { item ->
                    item.intelliJPlatform
                        ?.let { osIntegrationManager.getOldPaths(it.directoryPatterns) }
                        ?.map { (displayName, path) ->
                            LeftoverIDEDirectoryInfo(
                                path,
                                null,
                                // update the display name of the application
                                Application.toApplication(item).copy(displayName = displayName)
                            )
                        } ?: emptyList()
                }.flatten().filter {
                    // A path matching a default directory of an undetected local instance is not
                    // treated as a leftover.
                    !normalizedDefaultConfigDirs.contains(it.directory.absolutePath)
                }

                // The grace setting is read as milliseconds; for example, 86400000 makes any
                // directory modified in the last 24 hours count as still in use.
                val gracePeriodEndTime = Instant.now().minusMillis(settingsManager.settings.value.internal.leftoverGracePeriodDuration)
                // Several feed items can report the same directory, so entries are grouped by
                // directory and each directory is measured once.
                val updatedConfigDirs = oldConfigDirs.map {
                    it.directory
                }.toSet().mapNotNull { dir ->
                    val apps = oldConfigDirs.filter { it.directory == dir }.map { it.application }.toSortedSet(Application.COMPARATOR)

                    if (apps.none { it in installedApplications }) {
                        val dirInfo = getDirectoryInfo(dir)
                        // A lastModified at or after the cutoff means the directory was touched
                        // within the grace period, so it is skipped.
                        val inGracePeriod = dirInfo.lastModified >= gracePeriodEndTime

                        if (inGracePeriod) {
                            Logger.debug(strings[4] + dir.absolutePath + strings[1] + dirInfo)
                            null
                        } else {
                            // apps holds at least the application of the entry that produced dir,
                            // so minByOrNull cannot return null here; on equal lengths the first
                            // in COMPARATOR order wins.
                            val shortestNamedApplication = apps.minByOrNull { it.displayName.length }!!

                            Logger.debug(
                                strings[6] + dir.absolutePath + strings[5] +
                                    shortestNamedApplication.displayName + strings[8] +
                                    dirInfo
                            )

                            // The entry carries the measured info, so removal and statistics use
                            // its size without measuring again.
                            LeftoverIDEDirectoryInfo(dir, dirInfo, shortestNamedApplication)
                        }
                    } else {
                        null
                    }
                }

                _diskUsage.update { it.copy(leftoverIDEDirectoryInfo = updatedConfigDirs) }
            }
        }
    }

    /**
     * Deletes each given directory and returns the entries whose deletion failed or threw
     * IOException, so the caller can show what remains.
     */
    override suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo> {
        return withContext(Dispatchers.IO) {
            with(RemoveLeftoverStrings) {
                var totalReclaimedSize = 0L

                val list = oldConfigDirs.filter {
                    try {
                        // deleteRecursively returns false when anything could not be removed. The
                        // directory may then be partly deleted, but its entry is kept as failed
                        // and its size is not counted.
                        if (!it.directory.deleteRecursively()) {
                            Logger.error(strings[1] + it.directory.absolutePath)
                            true
                        } else {
                            // The reclaimed size is the size measured when the leftover was found,
                            // or zero when no info was attached.
                            totalReclaimedSize += it.directoryInfo?.size ?: 0L

                            // Each deleted entry leaves the state at once, matched by equality, so
                            // observers see progress; an entry not in the state changes nothing.
                            _diskUsage.update { oldState ->
                                oldState.copy(leftoverIDEDirectoryInfo = oldState.leftoverIDEDirectoryInfo.filterNot { directory -> directory == it })
                            }
                            false
                        }
                    } catch (e: IOException) {
                        Logger.error(e)
                        true
                    }
                }

                // The count is the given entries minus the failed ones; for example, 5 given with
                // 2 failures reports 3 alongside the total reclaimed bytes.
                statisticsManager.event(
                    Counters.IdeIntegration.DeleteLeftoverDirectories, EventData(
                        strings[0] to totalReclaimedSize,
                        strings[3] to oldConfigDirs.size - list.size
                    )
                )
                list
            }
        }
    }

    /**
     * Uses only the leftover list: the total bytes of entries that have size info, the number of
     * distinct application types, and the number of distinct applications by equality.
     */
    private fun submitStatistics(diskUsage: DiskUsage) {
        val reclaimableSpace: Long = diskUsage.leftoverIDEDirectoryInfo
            .mapNotNull { it.directoryInfo }
            .map { it.size }
            .sum()

        val differentApplicationTypes = diskUsage.leftoverIDEDirectoryInfo
            .map { it.application.applicationType }
            .toSet()
            .size

        val differentApplications = diskUsage.leftoverIDEDirectoryInfo
            .map { it.application }
            .toSet()
            .size

        statisticsManager.event(
            States.Storage.LeftoverIDEDirectories, EventData(
                strings[12] to reclaimableSpace,
                strings[0] to differentApplicationTypes,
                strings[11] to differentApplications
            )
        )
    }

    /**
     * Texts for removeLeftoverIDEDirs, built once on first access to the object.
     */
    private object RemoveLeftoverStrings {
        val strings = decodeStringTable(4, "OZ\u0003E", 4, 109, "\$\u0009L\u0015qD\u0008\u0015\u000DO\u0014hU\u0008\u0013\u0000G[rUN\u0013\u0007T\u001El\u0010L\u000E\u001AG\u0018j_Z\u001EH\u0001T\u0005\u0004\u0007W\u0015j", 37, 54, 0x1e) { key, chars ->
            val length = chars.size
            var index = 0
            while (length > index) {
                val c = chars[index]
                // Each char is XORed with the key combined with a value chosen by index modulo 7,
                // so the pattern repeats every seven chars.
                chars[index] = (c.code xor (key xor when (index % 7) {
                    0 -> 81
                    1 -> 94
                    2 -> 20
                    3 -> 77
                    4 -> 40
                    5 -> 6
                    else -> 30
                })).toChar()
                index++
            }
            // intern returns the canonical String instance for equal content.
            String(chars).intern()
        }
    }

    /**
     * Texts for updateIDELeftoverSize, built the same way with their own per-position values.
     */
    private object UpdateIdeStrings {
        val strings = decodeStringTable(9, "Q\u0017-\u001C\u0000ie=\u001E-\u0005IsjxX&\u001E\u001Bbai\u00170\u001E\u000Ct\"i\u0010#\u0003IhnyX\u000B3,'tx\u000A1\u001E\u0006iq=\u0014'\u0011\u001D\u0017=\u001B*\u0016\u0007`gyX.\u0016\u001DbndTb\u001C\u000Cwv'X\u0001S\u0001S\u0013Q\u001D\$\u0003\u0006qgoX&\u001E\u001Bbai\u00170\u000EI", 54, 97, "HbQ\"\u0013\$hQvs\u0004\u0012\u001A-Skn\u0017\u0014\u001CbE{<A&b\u0017fu\u0000\u0012\u000ByXpeR\u0007\u0009yCgn\u001C\u0004HdY\"h\u001A\u0012HkRgx^W\u001Bb\u0017lsR\u001B\u000DkCmj\u0017\u0005\u001B-VpyR\u001B\u0007b\\gxR\u0011\u0007\u007F\u0002R-", 4, 20, 0x63) { key, chars ->
            val length = chars.size
            var index = 0
            while (length > index) {
                val c = chars[index]
                chars[index] = (c.code xor (key xor when (index % 7) {
                    0 -> 124
                    1 -> 25
                    2 -> 35
                    3 -> 22
                    4 -> 8
                    5 -> 102
                    else -> 99
                })).toChar()
                index++
            }
            String(chars).intern()
        }
    }

    /**
     * Table read by recalculateSize and submitStatistics through unqualified strings indices.
     */
    companion object {
        private val strings = decodeStringTable(13, "\u000F@x\u0018+\u0001(\u0001(\u0001(\u0001(", 5, 47, "d\u001A&\u0016gUu\\\u0001cBrQ\u007F\u0010\u0001c\u0001c\u0001c's\u0013/UfV{D\u001B-Q3NrUR'_`Q:C\u0002\"Uv\u001AuVR7^v\u001An_\u001D/E\u0001c\u000CQ\u00023ZzY{D\u001B,X`\u0004C\u001B9S", 15, 100, 0x7e) { key, chars ->
            val length = chars.size
            var index = 0
            while (length > index) {
                val c = chars[index]
                chars[index] = (c.code xor (key xor when (index % 7) {
                    0 -> 84
                    1 -> 22
                    2 -> 39
                    3 -> 82
                    4 -> 119
                    5 -> 94
                    else -> 126
                })).toChar()
                index++
            }
            String(chars).intern()
        }
    }
}

/**
 * Decodes a table of strings kept in two encoded parts. Each part is a sequence of chunks; every chunk after
 * the first one is preceded by a char holding its length. A chunk shorter than two chars is first masked
 * with [shortMask].
 */
private fun decodeStringTable(
    size: Int,
    firstPart: String,
    firstLength: Int,
    firstKey: Int,
    secondPart: String,
    secondLength: Int,
    secondKey: Int,
    shortMask: Int,
    decode: (Int, CharArray) -> String
): Array<String> {
    // index runs on from the first part into the second, so the chunks of both parts together must
    // number exactly size, or the array overflows or keeps nulls.
    val result = arrayOfNulls<String>(size)
    var index = 0
    for ((part, initialLength, key) in listOf(
        Triple(firstPart, firstLength, firstKey),
        Triple(secondPart, secondLength, secondKey)
    )) {
        var length = initialLength
        var position = 0
        while (true) {
            val chars = part.substring(position, position + length).toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor shortMask).toChar()
            }
            result[index++] = decode(key, chars)
            position += length
            if (position >= part.length) break
            // The length char itself is skipped by the next line, so the chunk starts right after
            // it.
            length = part[position].code
            position++
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}
