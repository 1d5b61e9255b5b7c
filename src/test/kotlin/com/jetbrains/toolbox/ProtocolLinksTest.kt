/*
 * Starts a private D-Bus session daemon, a stub feed server and the whole program once for the
 * class, then feeds protocol addresses to it through handleUrl or handleMessageFromSecondInstance.
 * Notifications reach the shown list through the registered NotificationService. Other effects are
 * read from the log file or the settings file by polling with waitFor. The companion's state is
 * shared by every test, so each test that checks a notification clears shown before it acts. Each
 * test looks only for its own lines.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.entry.ToolboxEntry
import com.jetbrains.toolbox.interop.cef.ToolboxServices
import feedserver.FeedServer
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import notifications.NotificationService
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The `jetbrains://` addresses through the program as it starts, its notifications shown on a session bus of its own. */
class ProtocolLinksTest {
    @Test
    fun `a link to a one-entry document proposes the entry, and installFeedjet hands it to the application manager`() = runBlocking {
        // Started undispatched so the subscription is in place before handleUrl runs and an event
        // emitted at once is not lost.
        val proposal = async(start = CoroutineStart.UNDISPATCHED) { services.feedjetManager.proposeInstallItem.events.first() }
        services.handleUrl(link("feedjet/one"))
        val item = withTimeout(20_000) { proposal.await() }
        assertEquals("demo-editor", item.applicationType)
        assertEquals("5.1", item.build)
        services.feedjetManager.installFeedjet(item)
        // Matching this line shows installFeedjet reached ApplicationManagerImpl with the package
        // address served by the stub.
        val download = "Demo Editor 0.5 (5.1): downloading ${feedServer.baseUrl}packages/demo-editor-0.5.AppImage"
        val seen = waitFor { log().lines().firstOrNull { "ApplicationManagerImpl" in it && download in it } }
        assertTrue(download in seen, seen)
    }

    @Test
    fun `two entries, an unreachable address and a bad document each show their error and propose nothing`() = runBlocking {
        val proposed = CopyOnWriteArrayList<RemoteFeedItem>()
        // Collects on the application manager's scope across the whole loop, so a proposal made
        // for any of the three links lands in proposed; it is cancelled at the end.
        val collector = services.applicationManager.async { services.feedjetManager.proposeInstallItem.events.collect { proposed += it } }
        // Binds a free port and closes it at once, leaving an address that nothing listens on.
        val closedPort = ServerSocket(0).use { it.localPort }
        for ((url, error) in listOf(
            link("feedjet/two") to "The link does not name a single tool",
            "jetbrains://tools/install?feed=http://127.0.0.1:$closedPort/feed" to "Could not connect: ",
            link("packages/not-a-feed") to "The feed document of the link could not be read",
        )) {
            // Cleared for each link so the first notification seen belongs to this link.
            shown.clear()
            services.handleUrl(url)
            val notification = waitFor { shown.firstOrNull() }
            // Each error must come as a notification with the dialog-error icon; for the
            // unreachable address only the "Could not connect: " prefix is checked.
            assertTrue(notification.contains(error) && "dialog-error" in notification, notification)
        }
        assertEquals(emptyList<RemoteFeedItem>(), proposed)
        collector.cancel()
    }

    @Test
    fun `the internal-mode addresses turn the setting on and off, in the settings file too`() {
        val settingsFile = StandardPaths.appLocalDataLocationFile / "settings.json"
        shown.clear()
        services.handleUrl("jetbrains://tools/internal-mode/on")
        // Waits for the value on disk, not only in memory, allowing any whitespace after the
        // colon.
        waitFor { settingsFile.readText().takeIf { Regex("\"internalMode\":\\s*true") in it } }
        assertTrue(services.settingsManager.settings.value.internal.internalMode)
        assertTrue(waitFor { shown.firstOrNull() }.contains("Internal mode is on"))
        // The second-instance path is expected to handle the same addresses as handleUrl.
        services.handleMessageFromSecondInstance("jetbrains://tools/internal-mode/off")
        waitFor { settingsFile.readText().takeIf { Regex("\"internalMode\":\\s*false") in it } }
        assertTrue(!services.settingsManager.settings.value.internal.internalMode)
    }

    @Test
    fun `an address that no handler takes is refused`() {
        services.handleUrl("jetbrains://tools/nothing-here")
        waitFor { log().lines().firstOrNull { "No ProtocolHandler available to handle the uri jetbrains://tools/nothing-here" in it } }
        // Internal mode must still be off, so the refused address changed no setting.
        assertTrue(services.settingsManager.settings.value.internal.internalMode.not())
    }

    companion object {
        private val shown = CopyOnWriteArrayList<String>()
        private lateinit var bus: Process
        private lateinit var feedServer: FeedServer
        private lateinit var services: ToolboxServices

        private fun link(path: String) = "jetbrains://tools/install?feed=${feedServer.baseUrl}$path"

        private fun log() = (logsDirectory / "toolbox.log").readText()

        /**
         * Polls up to 200 times at 100 ms, about 20 s, and returns the first non-null result; the
         * return inside the lambda leaves waitFor itself.
         */
        private fun <T : Any> waitFor(what: () -> T?): T {
            repeat(200) { what()?.let { return it }; Thread.sleep(100) }
            error("Not seen in 20 s")
        }

        @BeforeAll
        @JvmStatic
        fun start() {
            // Expects DBUS_SESSION_BUS_ADDRESS in the form unix:path=<socket>. The old socket is
            // deleted so that its reappearance marks the new daemon as ready.
            val address = System.getenv("DBUS_SESSION_BUS_ADDRESS")
            val socket = File(address.removePrefix("unix:path=")).apply { delete() }
            bus = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--address=$address").inheritIO().start()
            waitFor { socket.takeIf { it.exists() } }
            // Registered before the program starts, so every notification it shows is recorded in
            // shown.
            NotificationService.register(NotificationService { shown += it })
            // The stub feed documents are read relative to the working directory.
            val data = Json.parseToJsonElement(File("stubs/feedserver/feedjet-feeds.json").readText()).jsonObject
            feedServer = FeedServer(data).start()
            services = ToolboxEntry.startToolbox(arrayOf("--minimize")) as ToolboxServices
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            bus.destroy()
            feedServer.stop()
        }
    }
}
