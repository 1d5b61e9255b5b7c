/*
 * Drives the application manager end to end against a local feed server. One feed document lists
 * TT 2.0 and TN 5.0 plus a 1.9-to-2.0 patch for TT, and the server holds tar.gz and zip packages
 * by name. A single program instance is started lazily, with TT 1.9 already on disk, and every
 * test that touches services shares it and its model. Install and update are expected to fail
 * without leaving files behind. The extractor and the size check are exercised directly on
 * packages fetched from the server.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.entry.ToolboxEntry
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.interop.cef.ToolboxServices
import feedserver.FeedServer
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ApplicationManagerTest {
    /**
     * The doubled backslashes keep \n as two characters in the JSON text, so the JSON parser turns
     * them into real newlines in the served script.
     */
    private val script = "#!/bin/sh\\necho tool\\n"
    /**
     * The server is started as the instance is built, so baseUrl is ready before services reads
     * it.
     */
    private val server = FeedServer(Json.parseToJsonElement("""
        {"documents": [{"path": "feeds/main",
          "entries": [${entry("TT", "2.0", "tar.gz", "t-2.0.tar.gz")}, ${entry("TN", "5.0", "tar.gz", "t-2.0.tar.gz")}],
          "patches": [{"applicationType": "TT", "buildFrom": "1.9", "buildTo": "2.0", "os": "${OS.type}", "file": "p"}]}],
         "packages": {"t-2.0.tar.gz": {"t-2.0/bin/tool.sh": "$script", "t-2.0/build.txt": "2.0"},
                      "z-3.1.zip": {"z-3.1/bin/tool.sh": "$script", "z-3.1/build.txt": "3.1"}, "p": "patch"}}""").jsonObject).start()
    private val apps = StandardPaths.appLocalDataLocationFile / "apps"

    /** A feed entry (with the quality and major version without which an installed channel is legacy and takes no update) whose package is the server's [file], or, with [key] `url`, that address. */
    private fun entry(type: String, build: String, packageType: String, file: String, key: String = "file") = """{"applicationType": "$type",
        "build": "$build", "version": "$build", "name": "Tool $type", "quality": {"name": "Release", "order": 0},
        "majorVersion": {"name": "$build", "order": 1}, "package": {"os": "${OS.type}", "type": "$packageType", "$key": "$file", "command": "bin/tool.sh", "stripDirectories": 1}}"""

    /**
     * Decodes a feed item whose package names a url rather than a served file. The replace inserts
     * a size field just before that url key, e.g. size 4 gives "size": 4, "url".
     */
    private fun item(packageType: String, size: Long = 0) =
        jsonx.decodeFromString(RemoteFeedItem.serializer(), entry("T", "1", packageType, "http://127.0.0.1/x", "url").replace("\"url\"", "\"size\": $size, \"url\""))

    /** The program started against [server], with build 1.9 of TT installed, once its model lists the feed. */
    private val services: ToolboxServices by lazy {
        // The seeded build sits under apps/TT/ch-0/1.9 next to its feed item file, the same layout
        // the other tests use for an installed channel.
        val old = apps / "TT/ch-0/1.9"
        old.mkdirs()
        LocalFeedItem.getFeedItemFile(old).writeText(entry("TT", "1.9", "tar.gz", "http://127.0.0.1/x", "url"))
        // The property is set before startup so that the started program reads this server's feed.
        System.setProperty(FeedLocationProvider.FEED_URL_PROPERTY, server.baseUrl)
        (ToolboxEntry.startToolbox(arrayOf()) as ToolboxServices).also {
            // The model fills in after startup, so the test polls until the 1.9 channel has an
            // update item; the tests can then rely on the feed's 2.0 being matched to it.
            eventually { it.modelHolder.model.value.findLocalEntry("TT", "ch-0")?.getDefaultUpdateItem() != null }
        }
    }

    @AfterAll
    fun stop() {
        server.stop()
        // Removes every installed and seeded build, so a later run starts without the 1.9 channel.
        apps.deleteRecursively()
    }

    @Test
    fun `an install of a served tar_gz stops at the verifier, which reads no checksum algorithm, and leaves nothing behind`() = runBlocking {
        val log = logsDirectory / "toolbox.log"
        // twice: after each failure the model is built again, without the channel
        repeat(2) {
            // The item is fetched from the current model on each round, after the rebuild that
            // follows the previous failure.
            val item = services.modelHolder.model.value.findRemoteEntry("TN")!!.findInstallItem(null, "TN", "5.0")!!
            val result = services.applicationManager.installApplication(item)
            assertEquals(InstallOutcome.FAILED, result.details)
            assertEquals("-", result.errorString)
            assertEquals(PatchOutcome.NO_PATCHES, result.patchDetails)
            // list() would give null for a missing directory and the !! would throw, so apps/TN
            // must still exist but be empty.
            assertEquals(emptyList<String>(), (apps / "TN").list()!!.toList(), "no channel or half-installed build is left")
            assertTrue((StandardPaths.appLocalDataLocationFile / "download").list()!!.none { it.startsWith("TN-") }, "the download is deleted")
            // The rebuild happens after the call returns, so the absence of TN from the local
            // entries is polled rather than checked once.
            eventually { services.modelHolder.model.value.localEntries.none { it.getApplicationType() == "TN" } }
        }
        // The log must show the verifying step for 5.0, which proves the download got that far.
        assertTrue(log.readText().contains("(5.0): verifying"))
        assertTrue(!log.readText().contains("The model was not built"))
    }

    @Test
    fun `an update with a patch in the feed installs the full package and says the patch was not applied`() = runBlocking {
        val entry = services.modelHolder.model.value.findLocalEntry("TT", "ch-0")!!
        val update = entry.getDefaultUpdateItem()!!
        // The update item carries the feed's one patch, which targets 2.0.
        assertEquals(listOf("2.0"), update.patches!!.getPatches().map { it.buildTo })
        val result = services.applicationManager.updateApplication(entry, update, ActionProgress("1", "update", ActionProgress.ProgressType.NORMAL, true), false)
        assertEquals(PatchOutcome.NOT_APPLIED, result.patchDetails)
        assertEquals(InstallOutcome.FAILED, result.details)
        // Names starting with a dot are channel files such as history and settings, not builds, so
        // they are filtered out before checking that only 1.9 remains.
        assertEquals(listOf("1.9"), (apps / "TT/ch-0").list()!!.filter { !it.startsWith(".") })
    }

    @Test
    fun `the extractor unpacks a tar_gz and a zip without their top directory, the script executable`() {
        // Each pair is a package type and the server's file of that type.
        for ((type, file) in listOf("tar.gz" to "t-2.0.tar.gz", "zip" to "z-3.1.zip")) {
            val dir = Files.createTempDirectory("extract").toFile()
            val source = dir / file
            source.writeBytes(URI(server.baseUrl + "packages/" + file).toURL().readBytes())
            // The item supplies only package metadata (type, command, stripDirectories 1); the
            // source bytes were already fetched from the server above.
            val item = item(type)
            val target = (dir / "out").apply { mkdirs() }
            // With stripDirectories 1, the leading t-2.0/ or z-3.1/ is dropped, so bin and
            // build.txt land directly in out.
            ApplicationPackageExtractor(item, source, target).extract()
            assertEquals(setOf("bin", "build.txt"), target.list()!!.toSet(), type)
            assertTrue((target / "bin/tool.sh").canExecute(), type)
        }
    }

    @Test
    fun `a package of another size than the feed's is refused`() {
        val file = File.createTempFile("package", ".zip").apply { writeText("abc") }
        // The file holds 3 bytes while the feed item claims 4, so verify must throw.
        assertThrows<ToolboxException> { ApplicationPackageVerifier.verify(item("zip", size = 4).`package`, file) }
    }
}
