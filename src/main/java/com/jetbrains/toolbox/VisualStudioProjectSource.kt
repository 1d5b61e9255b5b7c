/*
 * Finds projects on Windows by walking the per-version subkeys of a registry key under
 * HKEY_CURRENT_USER and reading the path values stored in each version's data-dir key. Each path
 * value that ends as expected, is absolute and exists becomes a Project, stamped with the newest
 * modification time of the path and its companion files. Each Project gets open items from the
 * matching local-feed entry and from the model's filtered local entries. Scans run on the IO
 * dispatcher, are serialized by a mutex and publish through a StateFlow. They are triggered by
 * model changes or a forced search, and every text constant comes from string tables built once at
 * class initialization.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.datamodel.toISOString
import java.io.File
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.internal.toImmutableList
import org.tinylog.kotlin.Logger

class VisualStudioProjectSource(
    private val modelHolder: ApplicationManagerModelHolder,
    private val localFeed: LocalApplications
) : ProjectSource, CoroutineScope {

    private companion object {
        /**
         * Built once when the companion is initialized; the code below reads entries by fixed
         * index, so the segment order inside the packed literals decides what each index returns.
         */
        private val strings: Array<String> = run {
            val result = Array(33) { "" }
            var index = 0

            // every entry after the first one is prefixed by its length
            fun append(data: String, firstLength: Int, key: Int) {
                var length = firstLength
                // Starts at -1 because each pass first advances onto the segment start, which also
                // skips the length character in front of every later segment.
                var position = -1

                while (true) {
                    position++
                    val substring = data.substring(position, position + length)
                    result[index++] = decodeString(key, toXorChars(substring))

                    position += length
                    if (position >= data.length) break
                    // The character just after a segment holds the next segment's length. For
                    // example, with firstLength 1 the first segment is index 0, the length
                    // character sits at index 1, and the next segment starts at index 2.
                    length = data[position].code
                }
            }

            // The two calls fill the table in sequence through the shared index, each using its
            // own key. The table has 33 slots, so the packed segments may fill at most 33 entries
            // in total.
            append("\u001F\u000D\u0015e\u001F#K\u0014xPlP&VR\u0008\u0015 \u0006&N\u0007t\u0015\u0001\u001F\u0004\u0015a\u001Eg\u000FiX\u0002(H\u0017rAE\"\u0012n\u001BbA\u0004\u001B{\u0005(\u0004\u0015%Ng\u0004\u0004=^w\u0001\u001F\u0019\u0015a\u0003gL\u001De\u0015l\u00153G\u0011ePl\\gQ\u0019xEx\u0015#\u000Da`\u0015gQ\u001D}@|\u0019(LR\u0009fg\u001C2V\u001B~[(\u0011`f\u0015?R\u0017rAm\u0014gT\u0013}@mP\u0015{g\u0004gC\u001C1Tj\u0003(N\u0007eP(\u0000&V\u001A1\u000Eca\u00032C\u001E1f|\u0005#K\u001D1 fg\u00163U\u0013cPT=.A\u0000~Fg\u00163~\$xF}\u0011+q\u0006dQa\u001F\u001B", 1, 22)
            append("O=L=\u0001E\u0001E\u0004A!Fs\u0010FrNr\u001D[k\u0001=^=\u001DP\"\u001C&\u0010A!FsVl\$\u001B\u0001Oi\u000CA%\u0008!\u0009CrYv\u0011X;\u000A6\u0001E\u0001\u0014\u0015A!FsVl\$\u001B\u0001Oi\u000CA%\u0008!\u0004h\u000BM9\u000C9;Yh\u0019D\u0018\u001B'Nt\u0017\u0009**Z|\u0016L.\u000Br\u0001E\u0008Oz\\|\u0014].O\u000F3\u0002Xr\u0012M(\u001B\u001FxH4A8\u001B\u000AF~\u000An\u0013A;\u001F7N", 4, 76)

            result
        }

        /**
         * Only one-character segments get this extra XOR with 7 before the keyed pass; longer
         * segments go through unchanged.
         */
        private fun toXorChars(data: String): CharArray {
            val byteArray = data.toCharArray()
            if (byteArray.size < 2) {
                byteArray[0] = (byteArray[0].code xor 7).toChar()
            }
            return byteArray
        }

        /**
         * Each character is XORed with the key combined with a constant that repeats every 7
         * positions. For example, index 8 gives 8 % 7 = 1, so that character is XORed with xorKey
         * xor 30.
         */
        private fun decodeString(xorKey: Int, xorChars: CharArray): String {
            val byteArr = xorChars
            for (idx in byteArr.indices) {
                byteArr[idx] = (byteArr[idx].code xor (xorKey xor when (idx % 7) {
                    0 -> 35
                    1 -> 30
                    2 -> 102
                    3 -> 81
                    4 -> 52
                    5 -> 100
                    else -> 7
                })).toChar()
            }
            // Interning makes equal decoded values share one String instance.
            return String(byteArr).intern()
        }
    }

    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    /**
     * Exposes a read-only view, so only this class can emit new project lists.
     */
    override val projects: StateFlow<List<Project>>
        get() = _projects.asStateFlow()

    /**
     * SupervisorJob keeps one failed scan coroutine from cancelling the scope and the later scans.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Held around each scan-and-emit so that concurrent triggers run one at a time and publish in
     * lock order.
     */
    private val myLock = Mutex()

    /**
     * Holds the last filtered local entries; a scan reads it to attach extra open items to every
     * project.
     */
    internal var riderFeedItems: List<ApplicationManagerModelLocalEntry> = emptyList()

    init {
        launch {
            // collectLatest cancels the handling of an older model when a newer one arrives, so
            // only the latest model's entries are compared.
            modelHolder.model.collectLatest { model ->
                val rider = model.localEntries.filter {
                    it.getApplicationType() == LocalEntryStrings.strings[0]
                }
                // Rescans only when the filtered entries differ from the stored ones, so an
                // unrelated model update triggers no registry walk.
                if (!deepEquals(rider, riderFeedItems)) {
                    riderFeedItems = rider.toImmutableList()
                    findProjects(ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED)
                }
            }
        }
    }

    override fun forcedSearch() {
        findProjects(ProjectsUpdateReason.FORCED_UPDATE)
    }

    /**
     * Returns at once and does the scan in a new coroutine, so callers never block on registry or
     * file access.
     */
    override fun findProjects(reason: ProjectsUpdateReason) {
        launch {
            myLock.withLock {
                _projects.emit(findProjects())
            }
        }
    }

    /**
     * Runs synchronously and builds a fresh list on each call; on a non-Windows system the emitted
     * list is empty.
     */
    private fun findProjects(): List<Project> {

        val result = mutableListOf<Project>()
        if (!OS.isWindows) {
            return result
        }

        // get some infos from the local feed
        val localApplicationFeed = localFeed.detectedItems.value

        // versions from this one on use a different data dir key
        val minVersion = Version(strings[8])

        // search in the Registry under this key for Visual Studio installations
        val minimumVsKey = strings[16]

        val hive = Win32Integration.RegistryHive.RegistryHive_HKCU

        // Each subkey name is used both as a version string and as part of the feed lookup key.
        for (subKey in Win32Integration.listRegKeys(hive, minimumVsKey)) {

            // => find this version in the local feed
            // => ignore if the version is not detected by local application feed
            val vsFeedItem = findVsFeedItem(
                localApplicationFeed,
                strings[27] + subKey
            )
            // A version with no matching local-feed item is skipped along with all of its data
            // entries.
            if (vsFeedItem == null) {
                Logger.info(strings[15] + subKey + strings[10])
                continue
            }

            // Chooses which data-dir suffix applies; any subkey whose version is at least the
            // minimum takes the first suffix.
            val isCurrentVersion = minVersion <= Version(subKey)

            // now find the data dir of this version
            val dataDirKey = when (isCurrentVersion) {
                true -> minimumVsKey + subKey + strings[5]
                false -> minimumVsKey + subKey + strings[31]
            }

            // look at all entries in this data dir
            for (dataSetting in Win32Integration.listRegValues(hive, dataDirKey)) {

                val projItemsPath = Win32Integration.readRegValue(hive, dataDirKey, dataSetting)

                // cut the value at the delimiter, if there is one
                val delimiterIndex = projItemsPath.indexOf(if (isCurrentVersion) "" else strings[25])
                // The value is cut only when delimiterIndex is above 0, so a missing delimiter
                // (-1) or one at position 0 keeps the whole value.
                val baseVsPath = when {
                    delimiterIndex > 0 -> projItemsPath.take(delimiterIndex)
                    else -> projItemsPath
                }

                // skip values with an unexpected ending
                if (!baseVsPath.endsWith(strings[20], ignoreCase = true)) {
                    Logger.info(strings[13] + dataSetting + strings[4] + dataDirKey + strings[23])
                    continue
                }

                // expand the environment variables
                val pathExpanded = expandEnvironmentVariables(baseVsPath)
                // Logs only when expansion changed something.
                if (baseVsPath != pathExpanded) {
                    Logger.info(strings[28] + baseVsPath + strings[7] + pathExpanded)
                }

                // The path is then checked for being absolute and for existing before it is used.
                val baseVsDir = File(pathExpanded)

                // pointing to an absolute dir?
                if (!baseVsDir.isAbsolute) {
                    Logger.info(strings[14] + pathExpanded + strings[30] + dataSetting + strings[17] + dataDirKey + strings[32])
                    continue
                }

                // exists at all?
                if (!baseVsDir.exists()) {
                    Logger.info(
                        strings[11] + pathExpanded + strings[2] + dataSetting +
                                strings[17] + dataDirKey + strings[21]
                    )
                    continue
                }

                // select the newest time stamp of the dir and its companion files
                var lastModified = baseVsDir.lastModified()

                // File.lastModified returns 0 for a missing file, so a companion file that does
                // not exist never raises the timestamp.
                for (suffix in listOf(
                    strings[6],
                    strings[22],
                    strings[26],
                )) {
                    // Each companion path is built from the canonical path plus the base name
                    // without extension plus the suffix.
                    val masterProjFile = File(
                        baseVsDir.canonicalPath + File.separator + baseVsDir.nameWithoutExtension + suffix
                    )
                    val newer = masterProjFile.lastModified()
                    // Keeps the maximum, so the Project gets the newest time among the path and
                    // its companion files.
                    if (newer > lastModified) {
                        lastModified = newer
                    }
                }


                Logger.debug(strings[12] + baseVsDir.absolutePath + strings[1] + Instant.ofEpochMilli(lastModified).toISOString())


                // convert template location into an project object
                val item = Project(
                    baseVsDir.nameWithoutExtension ,
                    baseVsDir.absolutePath,
                    baseVsDir.absolutePath,
                    Instant.ofEpochMilli(lastModified),
                    ProjectType.Local
                )



                // convert the feed item into an open item
                item.appendOpenItem(OpenItem.fromFeedItem(vsFeedItem, ""))

                // now get the open items for Rider Solution Entries
                riderFeedItems.forEach {
                    // These follow the local-feed item, so that item is always the first open item
                    // of the project.
                    item.appendOpenItem(OpenItem.fromFeedItem(it.getLocalItem(), it.getCustomName()))
                }

                // Every valid data value adds its own Project, so one version can contribute
                // several.
                result.add(item)
            }
        }
        return result
    }

}

/**
 * Holds the single constant used to filter model entries by application type; it uses the same
 * packing scheme as the companion table, with different constants.
 */
private object LocalEntryStrings {

    val strings: Array<String> = run {
        val result = Array(2) { "" }
        var index = 0

        // every entry after the first one is prefixed by its length
        fun append(data: String, firstLength: Int, key: Int) {
            var length = firstLength
            var position = -1

            while (true) {
                // With firstLength 2 and a two-character literal, the first segment spans the
                // whole input and the loop ends, so only index 0 is written.
                position++
                val substring = data.substring(position, position + length)
                result[index++] = decodeString(key, toXorChars(substring))

                position += length
                if (position >= data.length) break
                length = data[position].code
            }
        }

        append("\u0002t", 2, 97)
        result
    }

    private fun toXorChars(data: String): CharArray {
        val byteArray = data.toCharArray()
        // Not reached for the current literal, whose only segment is two characters long.
        if (byteArray.size < 2) {
            byteArray[0] = (byteArray[0].code xor 20).toChar()
        }
        return byteArray
    }

    private fun decodeString(xorKey: Int, xorChars: CharArray): String {
        val byteArr = xorChars
        for (idx in byteArr.indices) {
            // Same keyed pass as the companion's decoder, but with a different 7-step constant
            // cycle.
            byteArr[idx] = (byteArr[idx].code xor (xorKey xor when (idx % 7) {
                0 -> 49
                1 -> 81
                2 -> 59
                3 -> 22
                4 -> 27
                5 -> 61
                else -> 20
            })).toChar()
        }
        return String(byteArr).intern()
    }
}
