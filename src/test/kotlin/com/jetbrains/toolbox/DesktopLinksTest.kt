/*
 * Checks the desktop entry and shell script handlers on a temporary install root. installed()
 * writes an XY build with its feed item and loads it through the local feed. Each handler then
 * gets the install, refresh or uninstall event in list order. The tool's command writes its
 * arguments to ran.txt, so running the desktop entry's Exec target and the generated script proves
 * that both reach the tool. Desktop entries go to the real applications directory and are removed
 * by name prefix after each test.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.datamodel.ShellScriptsSettings
import com.jetbrains.toolbox.keychain.KeychainImpl
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The desktop entry and shell script of an installed tool, through the handlers the program gives its application manager. */
class DesktopLinksTest {
    /**
     * A fresh root for each test instance, holding the settings, storage, keychain, scripts and
     * the installed build.
     */
    private val root = Files.createTempDirectory("links").toFile()
    private val scripts = root / "scripts"
    private val settingsManager =
        SettingsManagerImpl(root / "settings.json", StorageManagerImpl(root / "storage.json"), KeychainImpl(KeychainBackend(root / "keychain")))
    private val channelSettings = ChannelSettingsManager()
    /**
     * One channel settings manager is shared by both link handlers and also receives the events
     * itself.
     */
    private val handlers = listOf(
        channelSettings,
        OSLinksLinux(StandardPaths.applicationsLocationFile.path, channelSettings),
        OSShellLaunchers(settingsManager, OSShellLaunchersScriptNameResolver(channelSettings)),
    )

    @AfterEach
    fun cleanUp() {
        // The settings manager is a coroutine scope; cancelling it stops its work before root is
        // deleted.
        settingsManager.cancel()
        // Only entries named tool-* are removed, which leaves the user's other desktop files
        // alone.
        StandardPaths.applicationsLocationFile.listFiles { f -> f.name.startsWith("tool-") }?.forEach { it.delete() }
        root.deleteRecursively()
    }

    /** A tool laid out as the program installs it; its command writes its arguments to `ran.txt`. */
    private fun installed(shellScripts: Boolean = true): LocalFeedItem = runBlocking {
        // Points the install location at root and switches shell scripts on or off, with scripts
        // written into the scripts directory.
        settingsManager.settings.update {
            it.copy(install_location = root.path, shellScripts = ShellScriptsSettings(shellScripts, scripts.path))
        }
        // The layout apps/<type>/<channel>/<build> is the one the local feed scans.
        val build = root / "apps/XY/ch-0/241.1"
        (build / "bin").mkdirs()
        (build / "bin/xy.sh").writeText("#!/bin/sh\necho \"$@\" > '${root / "ran.txt"}'\n")
        (build / "bin/xy.sh").setExecutable(true)
        LocalFeedItem.getFeedItemFile(build).writeText(
            """{"applicationType":"XY","build":"241.1","version":"2024.1","name":"XY IDE","quality":{"name":"Release","order":0},
            "majorVersion":{"name":"2024.1","order":241},"package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1/xy.tar.gz",
            "command":"bin/xy.sh"},"intelliJPlatform":{"shellScriptName":"xy"}}"""
        )
        // Only the local feed matters here; single() requires exactly one installed item to be
        // found.
        val locals = LocalApplications(LocalApplicationsFeed(settingsManager, LoggingNotifications()), DetectedApplicationsFeed(FixedFeed()))
        locals.updateLocalFeed()
        locals.localItems.value.single()
    }

    private fun progress() = ActionProgress("1", "install", ActionProgress.ProgressType.HIDDEN, false)

    private fun desktopEntries() = StandardPaths.applicationsLocationFile.listFiles { f -> f.name.startsWith("tool-") }!!.toList()

    /** Runs [command] with [argument] and gives what it wrote. */
    private fun run(command: String, argument: String): String {
        // waitFor makes sure the command has finished writing ran.txt before it is read.
        ProcessBuilder(command, argument).inheritIO().start().waitFor()
        return (root / "ran.txt").readText().trim()
    }

    @Test
    fun `an installed tool gets a desktop entry and a shell script that run it, and uninstalling removes both`() = runBlocking {
        val item = installed()
        handlers.forEach { it.onApplicationInstalled(item, progress()) }
        val entry = desktopEntries().single().parseDesktopFile()
        assertEquals("XY IDE", entry["Name"])
        assertEquals("Application", entry["Type"])
        // Exec is the quoted command followed by %u, and the group captures the path between the
        // quotes.
        val exec = Regex("^\"(.*)\" %u$").find(entry["Exec"]!!)!!.groupValues[1]
        assertEquals("from the menu", run(exec, "from the menu"))
        // The script takes its name, xy, from the feed item's shellScriptName.
        assertEquals("from a shell", run((scripts / "xy").path, "from a shell"))

        handlers.forEach { it.onApplicationUninstalled(item) }
        assertTrue(desktopEntries().isEmpty())
        assertFalse((scripts / "xy").exists())
    }

    @Test
    fun `a custom name and a script name rename the entry and the script`() = runBlocking {
        val item = installed()
        handlers.forEach { it.onApplicationInstalled(item, progress()) }
        // The new names are saved in the channel settings; the handlers apply them only on the
        // refresh that follows.
        channelSettings.updateSettings(item.channel) {
            customName = "My IDE"
            shellScript = "my-ide"
        }
        handlers.forEach { it.onApplicationRefresh(item, null) }
        assertEquals("My IDE", desktopEntries().single().parseDesktopFile()["Name"])
        // The old script is removed, not kept beside the new one.
        assertFalse((scripts / "xy").exists())
        assertEquals("renamed", run((scripts / "my-ide").path, "renamed"))
    }

    @Test
    fun `a launcher bundle's plist is given the link's name and version`() {
        val bundle = root / "XY.app"
        (bundle / "Contents").mkdirs()
        (bundle / "Contents/Info.plist").writeText("<plist><dict><key>CFBundleName</key><string>old</string></dict></plist>")
        // patchPlist rewrites Info.plist; the key and string elements are then read back as pairs.
        PlistHelper.patchPlist(bundle, PlistHelper.PListUpdate("My IDE", "xy", "2024.1", root.path, "xy.icns"))
        val values = Regex("<key>(.*?)</key>\\s*<string>(.*?)</string>").findAll((bundle / "Contents/Info.plist").readText())
            .associate { it.groupValues[1] to it.groupValues[2] }
        // Both CFBundleName and CFBundleDisplayName take the link name, and CFBundleVersion takes
        // the version.
        assertEquals(listOf("My IDE", "My IDE", "2024.1"), listOf("CFBundleName", "CFBundleDisplayName", "CFBundleVersion").map(values::get))
    }

    @Test
    fun `with shell scripts off only the desktop entry is written`() = runBlocking {
        val item = installed(shellScripts = false)
        handlers.forEach { it.onApplicationInstalled(item, progress()) }
        assertEquals(1, desktopEntries().size)
        // The scripts directory may be absent or empty, and either passes.
        assertFalse(scripts.exists() && scripts.list()!!.isNotEmpty())
    }
}
