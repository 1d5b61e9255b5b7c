/*
 * Finds recent projects by reading the recentProjects.xml files of installed IntelliJ-platform
 * tools, and publishes them as this source's project list. A search runs when the model's
 * installed items or custom names change, and on request. A mutex makes searches run one at a
 * time. A file is parsed again only when its modification time has changed. Every project read is
 * tagged with the tool whose file lists it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProductInfo
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import java.time.Instant
import javax.xml.parsers.DocumentBuilderFactory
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
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

class RecentProjectsSource(
    private val modelHolder: ApplicationManagerModelHolder,
    private val osIntegrationManager: OSIntegrationManager,
) : ProjectSource, CoroutineScope {
    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    override val projects: StateFlow<List<Project>>
        get() = _projects.asStateFlow()

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    private val cache = ProjectCache()
    private val myLock = Mutex()
    /**
     * Written by the model collector and read by each search, which uses the list stored last.
     */
    private var localEntries: List<ApplicationManagerModelLocalEntry> = emptyList()

    init {
        launch {
            modelHolder.model.collectLatest {
                // deepEquals compares only installed items and custom names, position by position,
                // so other model changes start no search.
                if (!deepEquals(it.localEntries, localEntries)) {
                    localEntries = it.localEntries
                    findProjects(ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED)
                }
            }
        }
    }

    override fun forcedSearch() {
        findProjects(ProjectsUpdateReason.FORCED_UPDATE)
    }

    override fun findProjects(reason: ProjectsUpdateReason) {
        launch {
            // The mutex runs searches one at a time, so the cache is never updated concurrently,
            // and the results are emitted in lock order.
            myLock.withLock {
                Logger.debug("Looking for recent projects: $reason")
                _projects.emit(findProjects())
            }
        }
    }

    private fun findProjects(): List<Project> = localEntries.flatMap { entry ->
        entry.getInstalledItems().flatMap { item ->
            val openItem = OpenItem.fromFeedItem(item, entry.getCustomName())
            // Each cached project is copied before tagging, so the open item is never added to the
            // instance kept in the cache.
            recentProjectsFiles(item).flatMap { file -> readProjects(file) }.map { project ->
                project.deepCopy().apply { appendOpenItem(openItem) }
            }
        }
    }

    private fun recentProjectsFiles(item: LocalFeedItem): List<File> {
        // Only items with IntelliJ platform data have recent-project files.
        val platform = item.feedItem.intelliJPlatform ?: return emptyList()
        // Looks for product-info.json in installDir, then in applicationDir. The first one found
        // that parses gives the data directory name; otherwise the name is null.
        val dataDirectoryName = listOf(File(item.installDir), item.applicationDir).map { it / PRODUCT_INFO }
            .firstOrNull { it.isFile }
            ?.let { runCatching { jsonx.decodeFromString(ProductInfo.serializer(), it.readText()) }.getOrNull() }
            ?.dataDirectoryName
        // The pattern is a dot, then the data directory name or else the application type, then a
        // wildcard, for example .Foo* for a data name of Foo.
        val configuration = IntelliJConfiguration(".${dataDirectoryName ?: item.applicationType}*", RECENT_PROJECTS)
        // When the data directory name is known, only paths with an ancestor named it, with or
        // without a leading dot, are kept.
        return osIntegrationManager.getOldConfigPaths(platform.directoryPatterns, configuration).map(::File).filter { file ->
            dataDirectoryName == null ||
                generateSequence(file) { it.parentFile }.any { it.name == dataDirectoryName || it.name == ".$dataDirectoryName" }
        }.distinct()
    }

    private fun readProjects(file: File): List<Project> {
        val key = file.absolutePath
        val lastModified = file.lastModified()
        // A cached list is reused only while the file's modification time is unchanged.
        if (cache.cached(key) && cache.lastModified(key) == lastModified) return cache.getProjects(key)

        val projects = try {
            val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
            // Each entry's key is a path in which $USER_HOME$ is replaced by the home directory.
            // Empty keys and folders that no longer exist are dropped.
            val entries = document.getElementsByTagName("entry")
            (0 until entries.length).map { entries.item(it) as Element }.mapNotNull { entry ->
                val path = entry.getAttribute("key").replace("\$USER_HOME\$", StandardPaths.home.path)
                val directory = File(path)
                if (path.isEmpty() || !directory.exists()) return@mapNotNull null
                val options = entry.getElementsByTagName("option")
                // The open time comes from the projectOpenTimestamp option, in milliseconds. If
                // that option is missing or not a number, the folder's modification time is used.
                val openedAt = (0 until options.length).map { options.item(it) as Element }
                    .firstOrNull { it.getAttribute("name") == "projectOpenTimestamp" }?.getAttribute("value")?.toLongOrNull()
                // The display path replaces the first occurrence of the home path with ~.
                Project(
                    directory.name, directory.absolutePath, path.replaceFirst(StandardPaths.home.path, "~"),
                    Instant.ofEpochMilli(openedAt ?: directory.lastModified()), ProjectType.Local,
                )
            }
        } catch (e: Exception) {
            // A parse failure is logged and cached as an empty list, so the file is not read again
            // until its time changes.
            Logger.warn(e, "Cannot read the recent projects of $file")
            emptyList()
        }
        Logger.info("Read ${projects.size} projects from $file")
        cache.update(key, ProjectCacheItem(projects, lastModified))
        return projects
    }

    companion object {
        private const val PRODUCT_INFO = "product-info.json"
        private const val RECENT_PROJECTS = "recentProjects.xml"
    }
}

/**
 * Pairs entries by position, so the same entries in a different order count as changed.
 */
fun deepEquals(a: List<ApplicationManagerModelLocalEntry>, b: List<ApplicationManagerModelLocalEntry>): Boolean =
    a.size == b.size && a.zip(b).all { (x, y) ->
        x.getInstalledItems() == y.getInstalledItems() && x.getCustomName() == y.getCustomName()
    }

/**
 * Returns the highest build among items of the given type, compared as versions, or null when none
 * match.
 */
fun findVsFeedItem(items: List<LocalFeedItem>, applicationType: String): LocalFeedItem? =
    items.filter { it.applicationType == applicationType }.maxByOrNull { Version(it.build) }
