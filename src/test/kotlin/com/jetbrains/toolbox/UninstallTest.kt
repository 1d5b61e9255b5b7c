/*
 * Runs the application manager over a temporary install root and a fixed remote feed, checking
 * uninstall, build removal, clean-up of old builds, disk usage and a migration. Each test first
 * lays files on disk: install for managed builds, or a hand-made directory plus a desktop entry
 * for a detected IDE. It then calls model(), so the local and detected feeds are reread and a
 * fresh model is published to modelHolder before the manager acts. The feedback handler given to
 * the manager appends to feedbackAsked, which the tests read afterwards. JUnit makes a new
 * instance per test by default, so every field, the temporary root included, is fresh each time,
 * and cleanUp removes the root and the desktop entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.NoStatistics
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.analytics.Event
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Uninstall, removing a build, the clean-up of old builds and the disk usage, through the application manager. */
class UninstallTest {
    private val root = Files.createTempDirectory("uninstall").toFile()
    /**
     * This file lies under the real home directory rather than the temporary root, so cleanUp has
     * to delete it separately; only the detected-tool test writes it.
     */
    private val desktopEntry = StandardPaths.home / ".local/share/applications/uninstall-ide.desktop"

    @AfterEach
    fun cleanUp() {
        root.deleteRecursively()
        desktopEntry.delete()
    }

    /**
     * The extra text is spliced right after the package object, so it has to start with a comma;
     * for example, entry("TL", "1.2") yields build and version "1.2" and the name "TL tool".
     */
    private fun entry(type: String, build: String, extra: String = "") =
        """{"applicationType":"$type","build":"$build","version":"$build","name":"$type tool","package":{"os":"linux",
        "type":"tar.gz","url":"http://127.0.0.1/$type.tar.gz","command":"bin/run.sh"}$extra}"""

    /**
     * The first test expects exactly this address in feedbackAsked after uninstalling TL.
     */
    private val feedback = ""","uninstall":{"feedback":{"url":"http://127.0.0.1/why"}}"""
    /**
     * The remote feed holds TL 1.2 with the feedback fragment and XY 241.1 with the product code
     * XY, the same code the detected-tool test writes into product-info.json.
     */
    private val feed = listOf(entry("TL", "1.2", feedback), entry("XY", "241.1", ""","detection":{"productCode":"XY"}"""))
        .map { jsonx.decodeFromString(RemoteFeedItem.serializer(), it) }

    /**
     * install_location is the temporary root, which is why builds are laid out under root/apps.
     */
    private val settingsManager = testSettings(root)

    private val remote = FixedFeed(feed)

    private val localFeed = LocalApplicationsFeed(settingsManager, LoggingNotifications())
    private val locals = LocalApplications(localFeed, DetectedApplicationsFeed(remote))
    private val channelSettings = ChannelSettingsManager()
    private val historyHolder = LocalApplicationsHistoryHolderImpl()
    private val modelHolder = ApplicationManagerModelHolder()
    private val downloadManager =
        DownloadManagerImpl(settingsManager, object : CertificateManager {
            override fun currentContext(): CertificateManagerContext? = null
        }, root / "download")
    /**
     * Each feedback address the handler is given, in order; it stays empty when no feedback is
     * asked.
     */
    private val feedbackAsked = mutableListOf<String>()
    private val manager = ApplicationManagerImpl(
        downloadManager, ProgressManager(), ApplicationPendingActions(), locals, localFeed,
        LocalApplicationsActiveHandler(channelSettings, historyHolder), channelSettings, modelHolder,
        listOf(channelSettings, UninstallFeedbackHandler(locals) { _, feedback -> feedbackAsked += feedback.url }), NoStatistics,
    )

    /**
     * Every build goes into channel ch-0, and bin/run.sh gets size zero bytes, which the
     * disk-usage test counts.
     */
    private fun install(type: String, build: String, size: Int = 10): File {
        val buildDir = root / "apps" / type / "ch-0" / build
        (buildDir / "bin").mkdirs()
        (buildDir / "bin/run.sh").writeBytes(ByteArray(size))
        // The local feed item always carries the feedback fragment, whatever build is passed.
        LocalFeedItem.getFeedItemFile(buildDir).writeText(entry(type, build, feedback))
        return buildDir
    }

    /**
     * Rereads the local and detected feeds and builds the model from the fixed remote feed and
     * these items; also(modelHolder::update) publishes it, and every test that calls the manager
     * calls this first, after its files are in place.
     */
    private suspend fun model(): ApplicationManagerModel {
        locals.updateLocalFeed()
        locals.updateDetectedFeed()
        val detected = locals.detectedItems.value
        return ApplicationManagerModelBuilder(settingsManager, channelSettings, historyHolder, locals)
            .buildModel(feed, emptyList(), emptyList(), locals.localItems.value, detected, detected, emptyList())
            .also(modelHolder::update)
    }

    @Test
    fun `uninstalling an installed tool removes its channel and asks for feedback`() = runBlocking {
        install("TL", "1.1")
        model()
        manager.uninstallApplication("TL", "ch-0")
        // The whole channel directory has to be gone, not only the 1.1 build inside it.
        assertFalse((root / "apps/TL/ch-0").exists())
        assertTrue(locals.localItems.value.isEmpty())
        assertEquals(listOf("http://127.0.0.1/why"), feedbackAsked)
    }

    @Test
    fun `a detected tool is removed from its own directory`() = runBlocking {
        // Placed outside root/apps, so only detection can find this IDE.
        val ide = root / "elsewhere/xy"
        (ide / "bin").mkdirs()
        (ide / "bin/run.sh").writeText("#!/bin/sh\n")
        (ide / "build.txt").writeText("XY-241.1")
        (ide / "product-info.json").writeText("""{"version":"2024.1","buildNumber":"241.1","productCode":"XY"}""")
        desktopEntry.parentFile.mkdirs()
        // Exec points at the IDE's launcher, linking the desktop entry to the directory that the
        // uninstall is expected to delete.
        desktopEntry.writeText("[Desktop Entry]\nName=XY\nExec=${ide / "bin/run.sh"}\nCategories=Development;\n")
        model()
        // The channel id of a detected tool is read from the single detected item rather than
        // written out.
        manager.uninstallApplication("XY", locals.detectedItems.value.single().channelId)
        assertFalse(ide.exists())
        assertTrue(locals.detectedItems.value.isEmpty())
        // The XY feed entry has no uninstall feedback address, so none is expected.
        assertTrue(feedbackAsked.isEmpty())
    }

    @Test
    fun `a tool whose directory is gone is not uninstalled and stays listed`() = runBlocking {
        install("TL", "1.1")
        model()
        (root / "apps/TL").deleteRecursively()
        val error = assertThrows(ToolboxException::class.java) { runBlocking { manager.uninstallApplication("TL", "ch-0") } }
        assertEquals("Cannot uninstall TL: its directory is gone", error.message)
        // The failed uninstall has to leave the item listed.
        assertEquals(listOf("1.1"), locals.localItems.value.map { it.build })
        assertTrue(feedbackAsked.isEmpty())
    }

    @Test
    fun `removing one build keeps the others, and the clean-up keeps the latest builds`() = runBlocking {
        val old = listOf(install("TL", "1.0"), install("TL", "1.1"))
        val kept = listOf(install("TL", "1.2"), install("TL", "1.3"))
        model()
        // Only build 1.0 is named, so 1.1, 1.2 and 1.3 stay.
        manager.removeBuild("TL", "ch-0", "1.0")
        assertFalse(old[0].exists())
        assertEquals(listOf("1.1", "1.2", "1.3"), locals.localItems.value.map { it.build }.sorted())
        val removed = mutableListOf<String>()
        // The clean-up gets every local build and the list to keep, and the callback records what
        // it removes; with 1.0 already gone and 1.2 and 1.3 kept, only 1.1 is expected.
        ApplicationCleanUpAction(locals.localItems.value, kept, { removed += it.build }, ActionProgress("1", "", ActionProgress.ProgressType.HIDDEN, false)).start()
        assertEquals(listOf("1.1"), removed)
        assertFalse(old[1].exists())
        assertTrue(kept.all { it.exists() })
    }

    @Test
    fun `disk usage sums the builds of a channel besides the active one, and the download cache until it is cleared`() = runBlocking {
        install("TL", "1.0", size = 1000)
        install("TL", "1.1", size = 300)
        install("TL", "1.2", size = 5000)
        locals.updateLocalFeed()
        // Records an install of 1.2 in the channel's history, which makes it the active build left
        // out of the sum.
        historyHolder.getHistory(locals.localItems.value.first().channel).addHistoryEntry(locals.localItems.value.single { it.build == "1.2" }, HistoryAction.Install)
        (root / "download/tool.tar.gz").writeBytes(ByteArray(700))
        val diskUsage = ApplicationDiskUsageImpl(downloadManager, NoStatistics, settingsManager)
        diskUsage.recalculateSize(model().localEntries)
        val feedItemFiles = (root / "apps/TL/ch-0/1.0/.feed-item.json").length() + (root / "apps/TL/ch-0/1.1/.feed-item.json").length()
        // 1000 bytes from 1.0 plus 300 from 1.1, plus those two builds' feed item files; the 5000
        // bytes of the active 1.2 are left out.
        assertEquals(1300 + feedItemFiles, diskUsage.diskUsage.value.applicationSize)
        assertEquals(700, diskUsage.diskUsage.value.downloadSize)
        diskUsage.clearDownloadCache()
        assertEquals(0, diskUsage.diskUsage.value.downloadSize)
        // Clearing empties the download directory as well as zeroing the reported size.
        assertTrue((root / "download").list()!!.isEmpty())
    }

    @Test
    fun `an installed Datalore app is uninstalled by the migration and the service connected`() = runBlocking {
        install("notebooks-app", "1.0")
        model()
        // A second storage manager over the same storage.json that the settings use.
        val datalore = com.jetbrains.toolbox.services.DataloreServiceImpl(StorageManagerImpl(root / "storage.json"))
        com.jetbrains.toolbox.services.migrateDatalore(ServiceManager(listOf(datalore)), manager, locals,
            com.jetbrains.toolbox.manager.SnackbarManager(), UIGlobalState())
        // The migration is expected to uninstall the notebooks-app channel and mark the service as
        // connected in storage.
        assertFalse((root / "apps/notebooks-app/ch-0").exists())
        assertTrue(datalore.storageManager.storage.value.dataloreConnected)
    }
}
