/*
 * Sets up two IDE installs under the app data directory, each with a feed item, product info and a
 * recentProjects.xml under ~/.config/pjtest, then starts the whole program and watches its
 * projects flow. The ide helper lays out an install and hands off to recentProjects, which the
 * test also calls alone later to rewrite one list. The single test runs in a fixed order. It waits
 * for the merged list and checks its order, git remote and display paths. It then hides one
 * project through the settings. Finally it counts "Read N projects" log lines around forced
 * searches, to show that only a changed file is parsed again.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.ToolboxEntry
import com.jetbrains.toolbox.interop.cef.ToolboxServices
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The projects list, gathered from the recent projects files of two installed IDEs as the program joins it. */
class ProjectsTest {
    private val home = StandardPaths.home
    /**
     * Installs live at apps/<channel>/<build>. The directoryPatterns in each feed item point at
     * ~/.config/pjtest/PJ*, which is where recentProjects writes.
     */
    private val apps = StandardPaths.appLocalDataLocationFile / "apps" / "pj-ide"
    /**
     * A getter rather than a stored value, so each read sees lines appended since the last one;
     * the cache checks compare counts taken before and after a search.
     */
    private val log get() = (logsDirectory / "toolbox.log").readText()

    /** An IDE build laid out as the program installs it, its config directory listing [projects] (path to open time). */
    private fun ide(channel: String, build: String, projects: Map<File, Long>): File {
        val dir = apps / channel / build
        dir.mkdirs()
        (dir / ".feed-item.json").writeText(
            """{"applicationType":"pj-ide","name":"PJ IDE","version":"$build","build":"$build","quality":{"name":"Release","order":0},
            "majorVersion":{"name":"$build","order":1},"package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1/x","command":"bin/pj.sh"},
            "intelliJPlatform":{"directoryPatterns":["~/.config/pjtest/PJ*"]}}"""
        )
        (dir / "product-info.json").writeText("""{"version":"$build","buildNumber":"$build","productCode":"PJ","dataDirectoryName":"PJ$build"}""")
        return recentProjects(build, projects)
    }

    private fun recentProjects(build: String, projects: Map<File, Long>): File {
        // The directory name PJ$build matches both the dataDirectoryName in product-info and the
        // PJ* pattern in the feed item, so the projects are found only while these stay in step.
        val file = home / ".config/pjtest/PJ$build/options/recentProjects.xml"
        file.parentFile.mkdirs()
        file.writeText(
            "<application><component name=\"RecentProjectsManager\"><option name=\"additionalInfo\"><map>" +
                projects.entries.joinToString("") { (path, time) ->
                    "<entry key=\"${path.path.replace(home.path, "\$USER_HOME\$")}\"><value><RecentProjectMetaInfo>" +
                        "<option name=\"projectOpenTimestamp\" value=\"$time\" /></RecentProjectMetaInfo></value></entry>"
                } + "</map></option></component></application>"
        )
        return file
    }

    @Test
    fun `two IDEs listing a project give one project with both, its git remote, hidden ones left out, files read once a change`() = runBlocking {
        // Clears installs, IDE config and saved settings, including any hidden-project mark,
        // because these locations are not per test.
        listOf(apps, home / ".config/pjtest", StandardPaths.appLocalDataLocationFile / "settings.json").forEach { it.deleteRecursively() }
        val shared = (home / "projects/shared").apply { mkdirs() }
        val other = (home / "projects/other").apply { mkdirs() }
        (shared / ".git").mkdirs()
        (shared / ".git/config").writeText("[core]\n\tbare = false\n[remote \"origin\"]\n\turl = https://git.invalid/shared.git\n\tfetch = x\n[branch \"main\"]\n")
        // shared is listed by both IDEs and other only by the newer one; the ch-0 2.0 build is the
        // one expected as the project's entity.
        val newer = ide("ch-0", "2.0", mapOf(shared to 2000L, other to 1000L))
        ide("ch-1", "1.0", mapOf(shared to 500L))

        val services = ToolboxEntry.startToolbox(arrayOf()) as ToolboxServices
        val projects = services.projectsManager
        // Waits until both projects are present and one of them is open in two IDEs, since the two
        // IDEs' lists may be merged at different times.
        val found = withTimeout(30_000) { projects.projects.first { list -> list.size == 2 && list.any { it.openItems().size == 2 } } }

        val project = found.first { it.fullPath == shared.path }
        assertEquals(listOf("pj-ide/ch-0/2.0", "pj-ide/ch-1/1.0"), project.openItems().map { it.key })
        assertEquals("pj-ide/ch-0/2.0", projects.projectEntries.value.first { it.projectJson.fullPath == shared.path }.projectEntityId)
        assertEquals(listOf("https://git.invalid/shared.git"), project.vcsInfo.map { it.remoteUrl })
        // shared (opened at 2000 in the newer IDE) is expected before other (1000), and the home
        // part is shown as ~.
        assertEquals(listOf("~/projects/shared", "~/projects/other"), found.map { it.displayPath })

        // Hiding goes through the settings flow, not the projects manager; the wait below shows
        // the projects list reacting to it.
        services.settingsManager.settings.update { it.markProjectHidden(other.path, true) }
        withTimeout(30_000) { projects.projects.first { list -> list.none { it.fullPath == other.path } } }

        // Counts only reads of the newer IDE's file; the path is escaped because it holds dots and
        // other regex characters.
        val reads = Regex("Read \\d+ projects from ${Regex.escape(newer.path)}")
        val readsBefore = reads.findAll(log).count()
        projects.forcedSearch()
        // Gives the forced search time to finish, so a read of the unchanged file would already
        // show as an extra log line.
        Thread.sleep(1000)
        assertEquals(readsBefore, reads.findAll(log).count(), "an unchanged file is taken from the cache")
        val third = (home / "projects/third").apply { mkdirs() }
        recentProjects("2.0", mapOf(shared to 2000L, third to 3000L))
        // Moves the modification time 5 s ahead, so it differs from the time seen at the first
        // read even if the rewrite fell within the same timestamp tick.
        newer.setLastModified(newer.lastModified() + 5000)
        projects.forcedSearch()
        withTimeout(30_000) { projects.projects.first { list -> list.any { it.fullPath == third.path } } }
        assertEquals(readsBefore + 1, reads.findAll(log).count(), "a changed file is read again")
    }
}
