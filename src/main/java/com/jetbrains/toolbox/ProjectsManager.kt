/*
 * Builds the single project list by combining every source's projects with the current settings
 * and application model. It rebuilds the list whenever any of these emits. Found projects are
 * deep-copied, passed through the ProjectsHelper steps and sorted newest first. The result is
 * published twice: as Project objects and as model entries. openProject looks a project up in that
 * list and asks the application manager to start the chosen tool on it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ProjectsHelper.addDominates
import com.jetbrains.toolbox.ProjectsHelper.addExistingGitVcs
import com.jetbrains.toolbox.ProjectsHelper.mergeProjects
import com.jetbrains.toolbox.ProjectsHelper.mergeWithExternalProjects
import com.jetbrains.toolbox.ProjectsHelper.removeHidden
import com.jetbrains.toolbox.ProjectsHelper.setDefaultOpenItems
import com.jetbrains.toolbox.ProjectsHelper.setupFavorites
import com.jetbrains.toolbox.ProjectsHelper.updateHidden
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.fromProject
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
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ProjectsManager(
    private val sources: List<ProjectSource>,
    private val modelHolder: ApplicationManagerModelHolder,
    private val settingsManager: SettingsManager,
    private val applicationManager: ApplicationManagerImpl,
) : CoroutineScope {
    /**
     * A SupervisorJob keeps a failing child coroutine from cancelling the scope.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

    private val myProjects = MutableStateFlow<List<Project>>(emptyList())
    val projects: StateFlow<List<Project>> = myProjects.asStateFlow()

    private val myProjectEntries = MutableStateFlow<List<ApplicationManagerModelProjectEntry>>(emptyList())
    val projectEntries: StateFlow<List<ApplicationManagerModelProjectEntry>> = myProjectEntries.asStateFlow()

    init {
        launch {
            // The inner combine emits only after every source has produced a list, then flattens
            // those lists. Hidden projects map a path to the time it was hidden. Entries without
            // hiddenAt are dropped, and a malformed timestamp makes Instant.parse throw.
            combine(
                combine(sources.map { it.projects }) { it.toList().flatten() }, settingsManager.settings, modelHolder.model,
            ) { found, settings, model ->
                val hidden = settings.projects.mapNotNull { (path, project) -> project.hiddenAt?.let { path to Instant.parse(it) } }.toMap()
                // Deep copies keep the helper steps from changing the lists the sources still
                // hold.
                found.map { it.deepCopy() }
                    .mergeProjects()
                    .setDefaultOpenItems(settings)
                    .updateHidden(hidden, settingsManager)
                    .removeHidden(hidden)
                    .setupFavorites(settings.projects.filterValues { it.favorite }.keys)
                    .addDominates(model.localEntries)
                    .addExistingGitVcs()
                    .mergeWithExternalProjects()
                    .sortedWith(Project::compareByTime)
            }.collectLatest { projects ->
                myProjectEntries.value = projects.map { it.fromProject() }
                // Entries are set before projects, so every published project already has a
                // matching entry. The log line below relies on that, because first throws when no
                // entry matches.
                myProjects.value = projects
                Logger.info("Projects: " + projects.map { project ->
                    "${project.name} (${project.fullPath}) open with ${project.openItems().map { it.key }}, default " +
                        "${myProjectEntries.value.first { it.projectJson.fullPath == project.fullPath }.projectEntityId}, " +
                        "vcs ${project.vcsInfo.map { it.remoteUrl }}" + if (project.favorite) ", favourite" else ""
                })
            }
        }
    }

    fun forcedSearch() {
        sources.forEach { it.forcedSearch() }
    }

    fun openProject(path: String, applicationType: String? = null, channelId: String? = null) {
        // Compares absolute path strings, so a relative argument resolves against the working
        // directory.
        val project = projects.value.firstOrNull { it.fullPath == File(path).absolutePath } ?: errorResult("No project $path")
        // With no tool given, the tool named by the project's entry id is used. Otherwise the tool
        // must match both type and channel.
        val openItem = if (applicationType == null) {
            val key = myProjectEntries.value.first { it.projectJson.fullPath == project.fullPath }.projectEntityId
            project.openItems().firstOrNull { it.key == key }
        } else {
            project.openItems().firstOrNull { it.applicationType == applicationType && it.channelId == channelId }
        } ?: errorResult("No tool $applicationType $channelId opens $path")
        val root = modelHolder.model.value.findLocalEntry(openItem.applicationType, openItem.channelId)?.getLocalItem()
        // When the chosen build is the channel's current build, no sub-item is passed. Otherwise a
        // FeedItem names the exact build to start.
        val subitem = if (root?.build == openItem.build) null else ToolOpenItem.FeedItem(openItem.applicationType, openItem.build, openItem.name)
        applicationManager.activateApplication(openItem.applicationType, openItem.channelId, subitem) { startActivateProject(project.fullPath) }
    }
}
