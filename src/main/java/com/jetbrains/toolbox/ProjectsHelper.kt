/*
 * Reshapes lists of Project records through chainable List extension functions: grouping records
 * that share a path and merging them, applying defaults, hidden and favorite state from settings,
 * appending dominating installed items, attaching git remote info read from each project
 * directory, and linking local projects to remote ones by URL. Most steps change projects in place
 * and return the same list, while mergeProjects, removeHidden and mergeWithExternalProjects return
 * new lists. Git lookups are cached per config path for the object's lifetime. A string table
 * built at initialization supplies path segments, parse markers and log text.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

object ProjectsHelper {

    /**
     * Built once when the object initializes; the indexes used below must stay within its 23
     * entries.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Keyed by absolute config path; nothing here removes entries, so a result, including NO_VCS,
     * is reused for later lookups until the process restarts.
     */
    private val vcsInfoCache = ConcurrentHashMap<String, VcsInfo>()

    /**
     * Merge key: on Windows, C:\Work\App and c:\work\app give the same key and are merged.
     */
    private val Project.fullPathKey: String
        get() = if (OS.isWindows()) {// paths are case insensitive on Windows
            fullPath.lowercase()
        } else {
            fullPath
        }

    fun List<Project>.mergeProjects(): List<Project> {
        // mutableMapOf gives a LinkedHashMap, so output follows the order in which each path first
        // appears.
        val projectsMap = groupByTo(mutableMapOf()) { it.fullPathKey }
            .mapValues {
                it.value.toMutableList()
            }

        return projectsMap.map {
            val projects = it.value
            if (projects.size > 1) {
                // The sort by compareByTime decides which record becomes the merge base; the
                // others are merged into a copy of it in sorted order.
                projects.sortWith { p1, p2 -> Project.compareByTime(p1, p2) }
                val merged = projects.first().deepCopy()
                (1 until projects.size).forEach { i ->
                    merged.merge(projects[i])
                }

                // The first installed open item of the merged result becomes the default; if none
                // is installed, the default left by the merge stays.
                val defaultOpenItem = merged.openItems().firstOrNull(OpenItem::installed)
                if (defaultOpenItem != null) {
                    merged.setDefaultOpenItemKey(ApplicationIdAndChannel(defaultOpenItem.applicationType, defaultOpenItem.channelId))
                }
                merged.sortOpenItems()
                merged
            } else {
                // Single records are copied too, so each returned project is a new object whatever
                // the group size.
                projects.first().deepCopy()
            }
        }
    }

    fun List<Project>.setDefaultOpenItems(settings: SelfSettings): List<Project> {
        forEach {
            // A stored setting overrides the default chosen during merging; an empty key leaves
            // the current default.
            val defaultOpenItemKey = settings.getDefaultOpenItem(it.fullPath)
            if (!defaultOpenItemKey.isEmpty()) {
                it.setDefaultOpenItemKey(defaultOpenItemKey)
            }
        }
        return this
    }

    /**
     * Unhides in settings a project modified after it was hidden, for example hidden at 10:00 and
     * modified at 11:00; the list itself is returned unchanged.
     */
    fun List<Project>.updateHidden(hidden: Map<String, Instant>, settingsManager: SettingsManager): List<Project> {
        return also {
            forEach {
                val key = it.fullPath
                hidden[key]?.let { hiddenAt ->
                    if (hiddenAt < it.lastModified) {
                        settingsManager.settings.update { value ->
                            value.markProjectHidden(key, false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the flag to true or false on every project, so flags not in the set are cleared.
     */
    fun List<Project>.setupFavorites(favorites: Set<String>): List<Project> {
        return also {
            it.forEach { info ->
                info.setFavorite(favorites.contains(info.fullPath))
            }
        }
    }

    fun List<Project>.removeHidden(hidden: Map<String, Instant>): List<Project> {
        // Never-hidden projects pass because Instant.MIN is earlier than any time; a project
        // modified exactly when it was hidden is dropped.
        return filter { (hidden[it.fullPath] ?: Instant.MIN) < it.lastModified }
    }

    fun List<Project>.addDominates(localItems: List<ApplicationManagerModelLocalEntry>): List<Project> {
        // Keyed by the application type of a project's first open item; only the first value
        // stored for a type is kept.
        val dominates = mutableMapOf<String, List<ApplicationManagerModelLocalEntry>?>()
        filter { it.openItems().isNotEmpty() }.forEach { project ->
            val appTypeCode = project.openItems()[0].applicationType
            dominates.putIfAbsent(appTypeCode, ApplicationManagerImpl.findDominatingActivationItem(localItems, appTypeCode))
            val openItems = project.openItems()

            dominates[appTypeCode]?.forEach { item ->
                val openItem = OpenItem.fromFeedItem(item.getLocalItem(), item.getCustomName())
                if (openItems.none { it.build == openItem.build && it.applicationType == openItem.applicationType }) {
                    // add the dominating item only if no open item has the same build and application type
                    project.appendOpenItem(openItem)
                }
            }
        }
        return this
    }

    fun List<Project>.addExistingGitVcs(): List<Project> {
        forEach { project ->
            val existingGitVcs = getExistingGitVcs(project)
            // NO_VCS covers a missing file, no matching entry and a failed read.
            if (existingGitVcs != VcsInfo.NO_VCS)
            {
                project.addVcsItem(existingGitVcs)
            }
        }
        return this
    }

    fun List<Project>.mergeWithExternalProjects() : List<Project> {
        // Remote projects are keyed by fullPath, which the loop below matches against local
        // remoteUrl values.
        val (external, other) = partition { it.isRemote }
        if (external.isEmpty()) return this

        val externalMap = external.associateBy { it.fullPath }

        other.forEach { project ->
            project.vcsInfo.map { it.remoteUrl }.forEach { url ->
                externalMap[url]?.let { externalProject ->
                    val repoProvider = externalProject.vcsInfo.firstOrNull()?.repoProvider
                    // repoProvider is null when the matched remote project has no VCS info.
                    project.addVcsItem(VcsInfo(url, repoProvider = repoProvider))
                }
            }
        }

        // Local projects come first, then remote ones, each keeping their original order.
        return other + external
    }

    private fun getExistingGitVcs(project: Project) : VcsInfo {
        val configPath = File(project.fullPath) / strings[6] / strings[2]
        // Exceptions are caught inside the lambda, so a failed read is cached as NO_VCS like a
        // missing file.
        return vcsInfoCache.computeIfAbsent(configPath.absolutePath)  { key ->
            try {
                if (!configPath.exists()) {
                    VcsInfo.NO_VCS
                } else {
                    // A header line, after trimming indentation, opens the section; the lines that
                    // follow are scanned until one of them gives a URL or fails the
                    // continuation-prefix test.
                    var remoteTagActive = false
                    configPath.readLines().forEach {
                        if (it.trimIndent().startsWith(strings[16])) {
                            remoteTagActive = true
                            return@forEach
                        }

                        if (remoteTagActive) {
                            // The line that closes the section is still parsed below before the
                            // scan moves on.
                            if (!it.startsWith(strings[14])) {
                                remoteTagActive = false
                            }

                            // Empty pieces from leading separators are dropped, so pieces [k, v]
                            // yield v when k equals strings[5].
                            val parts = it.split(Regex(strings[13])).filter { p -> p.isNotEmpty() }
                            if (parts.size > 1 && parts[0] == strings[5]) {
                                // Returning from the computeIfAbsent lambda caches this VcsInfo
                                // and ends the scan.
                                return@computeIfAbsent VcsInfo(parts[1])
                            }
                        }
                    }

                    VcsInfo.NO_VCS
                }
            } catch (e: Throwable) {
                // Any Throwable is logged at info level with the project path and message.
                Logger.info(e, "${strings[8]}${project.fullPath}${strings[12]}${e.message}")
                VcsInfo.NO_VCS
            }
        }
    }

    // Builds the string table from two encoded blocks of length-prefixed chunks
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // The two blocks together must yield exactly 23 chunks to fill this array.
        val result = arrayOfNulls<String>(23)
        var count = 0
        var data = "e\u0001e\u0006m`Dcf?\u0001e\u0001e\u0003{}F\u0004 hCq\u0001e\u001EMnDk`,R|jKa/,\u001Ak/Ml{x\u0011aaLlhx\u001Dh/\u0001e\u0001e\u0001e"
        var length = data.length
        var chunk = 1
        var index = -1
        var key = 52
        var secondBlock = false
        // Chunks are length-prefixed: with chunk 1, the first part is data[0..1), index becomes 1,
        // data[1] gives the next length, and the next part starts at 2.
        while (true) {
            index++
            val part = data.substring(index, index + chunk)
            result[count++] = decode(key, unmask(part))
            index += chunk
            if (index < length) {
                chunk = data[index].code
                continue
            }
            if (secondBlock) {
                return result as Array<String>
            }
            // The second block starts with a preset length of 2 and key 37; after it ends, the
            // filled table is returned.
            data = "%>\u0006DBH)Cb\u0001P\u0001t\u0007Dl^yq=\u0006\u0001t\u0001t\u0001t\u0001t\u0001t\u0001t"
            length = data.length
            chunk = 2
            index = -1
            key = 37
            secondBlock = true
        }
    }

    /**
     * Only single-character chunks get an extra xor with 0x46; longer chunks go to decode
     * unchanged.
     */
    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x46).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 positions and is combined with the block key, so the first
            // character in a first-block chunk is xored with 52 xor 58 = 14.
            val mask = when (i % 7) {
                0 -> 58
                1 -> 59
                2 -> 30
                3 -> 49
                4 -> 59
                5 -> 108
                else -> 70
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled instance, so equal entries share one String object.
        return String(chars).intern()
    }

}
