/*
 * Lays out installed builds under a temporary root and an IDE with a desktop entry in the user's
 * applications directory. It then checks how local, detected and feed items are listed and joined
 * into the model. The feed holds TL 2.0, XY 241.100 and 241.200 with a detection product code, and
 * RO 5.0. model() refreshes both local lists before each build, so every call sees the files as
 * they are now, and it converts the result to its JSON form for the assertions.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The tools on this machine and the model, joined as the program joins them, over a stand-in feed. */
class LocalToolsTest {
    /**
     * A fresh root for each test instance.
     */
    private val root = Files.createTempDirectory("tools").toFile()
    /**
     * A real path under the home directory, which cleanUp deletes after each test.
     */
    private val desktopEntry = StandardPaths.home / ".local/share/applications/test-ide.desktop"

    @AfterEach
    fun cleanUp() {
        root.deleteRecursively()
        desktopEntry.delete()
    }

    /**
     * major 3 gives majorVersion name 3.0 and order 300; quality 1 gives name Q1 and order 1.
     */
    private fun entry(type: String, build: String, extra: String = "", command: String = "bin/run.sh", major: Int = 1, quality: Int = 0) =
        """{"applicationType":"$type","build":"$build","version":"$build","name":"$type tool","quality":{"name":"Q$quality",
        "order":$quality},"majorVersion":{"name":"$major.0","order":${major * 100}},"package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1/$type-$build.tar.gz",
        "command":"$command"}$extra}"""

    private fun item(json: String) = jsonx.decodeFromString(RemoteFeedItem.serializer(), json)

    /** The stand-in feed: a newer build of the installed tool, two of the IDE, and a tool that is only in the feed. */
    private val feed = listOf(
        item(entry("TL", "2.0")),
        item(entry("XY", "241.100", ""","detection":{"productCode":"XY"}""", command = "bin/xy.sh")),
        item(entry("XY", "241.200", ""","detection":{"productCode":"XY"}""", command = "bin/xy.sh")),
        item(entry("RO", "5.0")),
    )

    private val settingsManager = testSettings(root)

    private val remote = FixedFeed(feed)

    /**
     * Detection matches against the same fixed feed that the model is given.
     */
    private val locals = LocalApplications(LocalApplicationsFeed(settingsManager, LoggingNotifications()), DetectedApplicationsFeed(remote))

    private fun install(type: String, build: String): File {
        // The layout is apps/<type>/ch-0/<build>, with the feed item file inside the build
        // directory.
        val buildDir = root / "apps" / type / "ch-0" / build
        buildDir.mkdirs()
        LocalFeedItem.getFeedItemFile(buildDir).writeText(entry(type, build))
        return buildDir
    }

    /** An IDE unpacked outside the install location, with a desktop entry in the user's XDG data directory. */
    private fun ideElsewhere(): File {
        // build.txt and product-info.json carry build 241.100 and product code XY, the same as the
        // first XY feed entry.
        val ide = root / "elsewhere" / "xy-ide"
        (ide / "bin").mkdirs()
        (ide / "bin/xy.sh").writeText("#!/bin/sh\n")
        (ide / "build.txt").writeText("XY-241.100")
        (ide / "product-info.json").writeText("""{"version":"2024.1","buildNumber":"241.100","productCode":"XY","extra":1}""")
        desktopEntry.parentFile.mkdirs()
        // Exec holds the quoted launcher path inside the IDE directory; the detected item must
        // resolve back to that directory.
        desktopEntry.writeText("[Desktop Entry]\nType=Application\nName=XY\nExec=\"${ide / "bin/xy.sh"}\" %f\nCategories=Development;IDE;\n")
        return ide
    }

    @Test
    fun `installed builds are listed with their channel and build`() = runBlocking {
        install("TL", "1.0")
        install("TL", "1.1")
        (root / "apps/TL/ch-0/1.2.partial").mkdirs()
        locals.updateLocalFeed()
        val items = locals.localItems.value.sortedBy { it.build }
        assertEquals(listOf("1.0", "1.1"), items.map { it.build })
        assertTrue(items.all { it.channelId == "ch-0" && it.applicationType == "TL" && !it.isDetected })
        // channelDirectory is the channel directory, not the build's.
        assertEquals(root / "apps/TL/ch-0", items[0].channel.channelDirectory)
    }

    @Test
    fun `an IDE installed elsewhere is detected through its desktop entry and matched to its feed entry`() = runBlocking {
        val ide = ideElsewhere()
        locals.updateDetectedFeed()
        val detected = locals.detectedItems.value.single()
        assertEquals("XY", detected.applicationType)
        assertEquals("241.100", detected.build)
        assertEquals("2024.1", detected.feedItem.version)
        assertEquals(ide.canonicalPath, detected.installDir)
        assertTrue(detected.isDetected)
    }

    private val channelSettings = ChannelSettingsManager()

    private suspend fun model(feed: List<RemoteFeedItem> = this.feed): ModelJson {
        locals.updateLocalFeed()
        locals.updateDetectedFeed()
        // A new builder is made on each call, with an empty history holder.
        val builder = ApplicationManagerModelBuilder(settingsManager, channelSettings, LocalApplicationsHistoryHolderImpl(), locals)
        val model = builder.buildModel(
            feed, emptyList(), locals.getLocalInstallingItems(), locals.localItems.value, locals.detectedItems.value,
            locals.detectedItems.value, emptyList()
        )
        return model.toJSON(ApplicationPendingActions())
    }

    @Test
    fun `the model groups the installed, detected and feed tools with the updates the feed offers`() = runBlocking {
        install("TL", "1.0")
        ideElsewhere()
        val json = model()
        val installed = json.applications.single()
        assertEquals("TL", installed.rootItem.applicationType)
        assertEquals("1.0", installed.rootItem.build)
        // TL 1.0 is offered the feed's 2.0.
        assertEquals("2.0", installed.update?.build)
        val detected = json.detected.single()
        assertEquals("241.100", detected.rootItem.build)
        // The detected 241.100 is offered 241.200.
        assertEquals("241.200", detected.update?.build)
        assertEquals(setOf("TL", "XY", "RO"), json.remote.map { it.rootItem.applicationType }.toSet())
        // The feed entry for TL lists the build installed from it.
        assertEquals(listOf("1.0"), json.remote.single { it.rootItem.applicationType == "TL" }.installedBuilds)
        assertTrue(json.online.isEmpty() && json.installedViaLink.isEmpty())
    }

    @Test
    fun `a damaged history file does not stop the list`() = runBlocking {
        install("TL", "1.0")
        val history = root / "apps/TL/ch-0/.history.json"
        // Truncated JSON that cannot be parsed.
        history.writeText("{\"history\": [{\"action\": ")
        val json = model()
        assertEquals("1.0", json.applications.single().rootItem.build)
        // After the model is built, the history file has been rewritten and holds an Install
        // action.
        assertTrue(history.readText().contains("\"Install\""))
    }

    @Test
    fun `a channel takes the updates its filter accepts, and staying on a major version skips the next one`() = runBlocking {
        install("TL", "1.0")
        // Three updates: 2.0 in major 1, 3.0 in major 3 at quality 0, and 3.1 in major 3 at
        // quality 1.
        val updates = listOf(item(entry("TL", "2.0")), item(entry("TL", "3.0", major = 3)), item(entry("TL", "3.1", major = 3, quality = 1)))
        // 3.0 is chosen: it is newer than 2.0, and 3.1, the only quality-1 entry, is passed over.
        assertEquals("3.0", model(updates).applications.single().update?.build)
        // These settings come from the model and are saved back unchanged; the channel then stays
        // on its major version, so the next offer is 2.0.
        val stay = model(updates).applications.single().filter.version.settings!!
        channelSettings.saveChannelSettings(locals.localItems.value.single(), stay)
        // Channel settings are written into the channel directory.
        assertTrue((root / "apps/TL/ch-0/.settings.json").exists())
        assertEquals("2.0", model(updates).applications.single().update?.build)
    }
}
