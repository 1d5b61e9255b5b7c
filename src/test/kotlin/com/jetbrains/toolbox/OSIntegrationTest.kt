/*
 * Starts the program's services as its launcher does and checks install, desktop and autostart
 * entries, uninstall, the lookup of old IDE directories, and update detection from the feed. The
 * launcher is a shell script that writes its arguments to a .args file beside itself, so the test
 * can see how the installed copy was started. A system property names the executable for each
 * start. waitFor polls up to 50 times at 100 ms and never fails on its own, so each wait is
 * followed by its own assertion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.cef.ToolboxServices
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import com.jetbrains.toolbox.feed.FeedLocationProvider
import feedserver.FeedServer
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The program's own install, desktop and autostart entries and uninstall, started as the launcher starts it. */
class OSIntegrationTest {
    private val bin = StandardPaths.appLocalDataLocationFile / "bin"
    private val desktopEntry = StandardPaths.home / ".local/share/applications/ide-manager.desktop"
    private val autostartEntry = StandardPaths.home / ".config/autostart/ide-manager.desktop"

    /** A start as the launcher's: the program's parts created and joined for [args]. */
    private fun start(vararg args: String) = createToolboxServices(CommandLine(arrayOf(*args)))

    private fun waitFor(condition: () -> Boolean) = repeat(50) { if (!condition()) Thread.sleep(100) }

    @Test
    fun `install copies the launcher and starts the copy, which writes its entries, autostart follows the settings, uninstall removes them`() {
        // a launcher that notes the arguments it was started with
        val launcher = (StandardPaths.home / "dist/launcher").apply {
            parentFile.mkdirs()
            writeText("#!/bin/sh\necho \"$@\" > \"$0.args\"\n")
            setExecutable(true)
        }
        val installed = (bin / "launcher").apply { delete() }
        val started = (bin / "launcher.args").apply { delete() }
        System.setProperty("toolbox.executable", launcher.path)
        // --install copies the launcher to the target and asks to exit after init.
        assertTrue(start("--install", "--install-target", installed.path).shouldExitAfterInit())
        assertEquals(launcher.readText(), installed.readText())
        waitFor { started.exists() }
        // The copy writes its .args file beside itself and was started to wait for this process
        // and report a succeeded update.
        assertEquals("--wait-for-pid ${OS.PID} --update-succeeded", started.readText().trim())

        // From here the program runs as the installed copy, so its entries point at that copy.
        System.setProperty("toolbox.executable", installed.path)
        val services = start() as ToolboxServices
        assertFalse(services.shouldExitAfterInit())
        // The desktop entry passes %u and the autostart entry passes --minimize.
        assertEquals("${installed.path} %u", desktopEntry.parseDesktopFile()["Exec"])
        assertEquals("${installed.path} --minimize", autostartEntry.parseDesktopFile()["Exec"])
        // Turning autostart off removes its entry, and turning it back on restores it.
        services.settingsManager.settings.update { it.copy(autostart = false) }
        waitFor { !autostartEntry.exists() }
        assertFalse(autostartEntry.exists())
        services.settingsManager.settings.update { it.copy(autostart = true) }
        waitFor { autostartEntry.exists() }
        assertTrue(autostartEntry.exists())

        // --uninstall removes both entries and asks to exit after init.
        assertTrue(start("--uninstall").shouldExitAfterInit())
        assertFalse(desktopEntry.exists())
        assertFalse(autostartEntry.exists())
    }

    @Test
    fun `the directories of old IDE versions are found by the feed's patterns`() {
        // Two matching directories plus a plain file with a matching name, which must be left out.
        val old = listOf("2019.3", "2020.1").associateWith { (StandardPaths.home / ".DemoIde$it").apply { mkdirs() } }
        (StandardPaths.home / ".DemoIdeNotes").writeText("not a directory")
        val osIntegration = OSIntegrationManagerImpl.create(CommandLine(arrayOf()), logsDirectory / "toolbox.log")
        // $HOME is escaped so the pattern keeps the literal variable. Each result pairs the text
        // after the prefix with the directory, e.g. .DemoIde2019.3 gives 2019.3.
        val found = osIntegration.getOldPaths(listOf("\$HOME/.DemoIde*", "\$HOME/.DemoIde"))
        assertEquals(old.toList().toSet(), found.toSet())
    }

    @Test
    fun `a newer build of the program in the feed is an update, an older one is not`() {
        for ((build, expected) in listOf("1.0.0.7" to false, "9.0.0.7" to true)) {
            val server = FeedServer(Json.parseToJsonElement("""{"documents": [{"path": "feeds/main", "entries": [
                {"applicationType": "app-manager", "build": "$build", "version": "$build",
                 "package": {"os": "${OS.type}", "type": "tar.gz", "file": "a", "command": "launcher"}}]}],
                "packages": {"a": "-"}}""").jsonObject).start()
            System.setProperty(FeedLocationProvider.FEED_URL_PROPERTY, server.baseUrl)
            try {
                val services = start() as ToolboxServices
                waitFor { services.modelHolder.model.value.findRemoteEntry("app-manager") != null }
                assertEquals(expected, services.updateManager.hasUpdate(), build)
                if (expected) {
                    // the update stops at the verifier, and its package and unpacked build are removed
                    runBlocking { services.updateManager.update(false) }
                    // Polls until no download named app-manager-<build> remains.
                    eventually { (StandardPaths.appLocalDataLocationFile / "download").list()!!.none { it.startsWith("app-manager-$build") } }
                }
            } finally {
                server.stop()
            }
        }
    }
}
