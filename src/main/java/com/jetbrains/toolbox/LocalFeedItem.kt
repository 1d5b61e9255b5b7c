/*
 * Wraps a remote feed item with its place on disk and its channel, both for tools this program
 * installed and for tools detected on the machine. The companion factories decide which fields get
 * filled. Installed items get no uninstaller or interaction name. Detected items use their install
 * folder as both installDir and location. Most properties read through to the feed item or the
 * channel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import kotlinx.serialization.json.JsonObject

class LocalFeedItem private constructor(
    val feedItem: RemoteFeedItem,
    val installDir: String,
    private val location: String,
    @get:JvmName("channelValue") val channel: LocalChannel,
    val uninstaller: String?,
    val interactionName: String?,
) {
    val applicationDir: File get() = File(location)

    @get:JvmName("applicationTypeValue")
    val applicationType: String get() = feedItem.applicationType

    val build: String get() = feedItem.build

    val channelId: String get() = channel.channelId

    @get:JvmName("isDetectedValue")
    val isDetected: Boolean get() = channel.isDetected

    /**
     * Installed here just means not detected, so a detected tool always reports false.
     */
    val isInstalled: Boolean get() = !isDetected

    fun getChannel(): LocalChannel = channel

    /** No feed entry or scan says so here, so only the channel's setting does. */
    val runAsAdministrator: Boolean get() = false

    fun getApplicationType(): String = applicationType

    fun isDetected(): Boolean = isDetected

    fun isValid(): Boolean = feedItem.isValid()

    /**
     * A detected item on Windows can be removed only when an uninstall command was found. Managed
     * items, and all items on other systems, always return true.
     */
    fun canBeUninstalled(): Boolean = !isDetected || uninstaller != null || !OS.isWindows()

    /**
     * Compares absolute paths without resolving links, so a relative and an absolute spelling of
     * the same folder still match.
     */
    fun isEqualByInstallDir(other: LocalFeedItem): Boolean = File(installDir).absoluteFile == File(other.installDir).absoluteFile

    fun getFeedItemFile(): File = getFeedItemFile(installDir)

    /**
     * Equality covers all six stored fields, and hashCode hashes the same six in the same order,
     * so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean =
        other is LocalFeedItem && feedItem == other.feedItem && installDir == other.installDir && location == other.location &&
            channel == other.channel && uninstaller == other.uninstaller && interactionName == other.interactionName

    override fun hashCode(): Int = listOf(feedItem, installDir, location, channel, uninstaller, interactionName).hashCode()

    override fun toString(): String =
        "$applicationType $build (${channel.channelId}${if (isDetected) ", detected" else ""}) in $installDir"

    companion object {
        private const val FEED_ITEM_FILE = ".feed-item.json"

        fun getFeedItemFile(buildDir: String): File = File(buildDir, FEED_ITEM_FILE)

        fun getFeedItemFile(buildDir: File): File = File(buildDir, FEED_ITEM_FILE)

        fun localApplication(source: RemoteFeedItem, installDir: String, location: String, channel: LocalChannel): LocalFeedItem =
            LocalFeedItem(source, installDir, location, channel, null, null)

        /**
         * Decodes the JSON with the shared jsonx settings. A decoding error propagates to the
         * caller.
         */
        fun localApplication(source: JsonObject, installDir: String, location: String, channel: LocalChannel): LocalFeedItem =
            localApplication(jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), source), installDir, location, channel)

        fun detectedApplication(source: JsonObject, installFolder: String, channel: LocalChannel, windowsUninstall: String?): LocalFeedItem =
            LocalFeedItem(jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), source), installFolder, installFolder, channel, windowsUninstall, null)

        fun detectedApplication(
            feedItem: RemoteFeedItem,
            installFolder: String,
            channel: LocalChannel,
            windowsUninstall: String?,
            interactionName: String,
        ): LocalFeedItem = LocalFeedItem(feedItem, installFolder, installFolder, channel, windowsUninstall, interactionName)
    }
}

class LiteLocalFeedItem(val applicationDir: File)
