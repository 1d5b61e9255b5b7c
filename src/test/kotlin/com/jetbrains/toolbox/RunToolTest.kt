/*
 * Lays out an installed tool under a temporary root, reads it back through LocalApplications and
 * runs it with ApplicationRunAction. The tool's script writes its working directory,
 * TOOLBOX_VERSION and arguments to out.txt. output polls that file because the tool runs as a
 * separate process. The last test calls Processes.executeProcessAndWait directly, with a script
 * that waits for a stop file created by the line handler.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A tool run as the program runs it, and the processes under it. */
class RunToolTest {
    private val root = Files.createTempDirectory("run").toFile()

    @AfterEach
    fun cleanUp() {
        root.deleteRecursively()
    }

    /**
     * Created for each test instance in root, which cleanUp removes after each test.
     */
    private val settingsManager = testSettings(root)

    private val remote = FixedFeed()

    private fun script(file: File, text: String): File {
        file.parentFile.mkdirs()
        file.writeText("#!/bin/sh\n$text\n")
        file.setExecutable(true)
        return file
    }

    /** A tool installed as the program lays it out, whose script writes what it was given to `out.txt`. */
    private fun installedTool(): ApplicationRunAction {
        val buildDir = root / "apps/TL/ch-0/1.0"
        buildDir.mkdirs()
        LocalFeedItem.getFeedItemFile(buildDir).writeText(
            """{"applicationType":"TL","build":"1.0","version":"1.0","name":"TL tool","quality":{"name":"Q","order":0},
            "majorVersion":{"name":"1.0","order":100},"package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1/tl.tar.gz",
            "command":"bin/run.sh","arguments":["--from-feed"]}}"""
        )
        // Writes PWD, TOOLBOX_VERSION and all arguments joined by |, the form the first test
        // compares against.
        script(buildDir / "bin/run.sh", "echo \"\$PWD|\$TOOLBOX_VERSION|\$*\" > \"${root / "out.txt"}\"")
        // The local feed is read only by updateLocalFeed; single() requires exactly the one
        // install just written.
        val locals = LocalApplications(LocalApplicationsFeed(settingsManager, LoggingNotifications()), DetectedApplicationsFeed(remote))
        runBlocking { locals.updateLocalFeed() }
        return ApplicationRunAction(locals.localItems.value.single(), ChannelSettingsManager())
    }

    private fun output(): String {
        val out = root / "out.txt"
        // Waits up to 5 s for non-empty output, then reads whatever is there.
        repeat(50) { if (out.length() > 0) return out.readText().trim() else Thread.sleep(100) }
        return out.readText().trim()
    }

    @Test
    fun `a tool is started with the feed's arguments and the URL in the prepared environment`() {
        installedTool().startActivateProtocol("jetbrains://tl/open?x=1")
        val bin = (root / "apps/TL/ch-0/1.0/bin").canonicalPath
        // The working directory is expected to be the script's bin directory, compared by
        // canonical path because the temporary root may be reached through a link.
        assertEquals("$bin|${Build.version}|--from-feed jetbrains://tl/open?x=1", output())
    }

    @Test
    fun `opening a project that does not exist fails`() {
        val missing = (root / "no-such-project").path
        val error = assertThrows(Exception::class.java) { installedTool().startActivateProject(missing) }
        assertEquals("The project does not exist: $missing", error.message)
        // The failure must come before any process starts.
        assertTrue(!(root / "out.txt").exists())
    }

    @Test
    fun `a running process's output is handed on line by line before it ends`() {
        val stop = root / "stop"
        // Prints "first", then waits up to 50 × 0.1 s for the stop file and prints "answered" only
        // if it appeared.
        val tool = script(root / "wait.sh", "echo first; i=0; while [ ! -f '$stop' ] && [ \$i -lt 50 ]; do sleep 0.1; i=\$((i+1)); done; [ -f '$stop' ] && echo answered")
        val lines = mutableListOf<String>()
        // The handler creates the stop file on the first line, so "answered" can only arrive if
        // lines are handed over while the script still runs.
        Processes.executeProcessAndWait(tool, emptyList()) { lines += it.trim(); stop.createNewFile() }
        assertEquals(listOf("first", "answered"), lines)
    }
}
