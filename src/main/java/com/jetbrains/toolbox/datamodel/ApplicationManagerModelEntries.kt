package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** What the window shows of a feed entry. */
@Serializable
data class ApplicationManagerModelRemoteFeedItem(
    val applicationType: String,
    val name: String,
    val version: String,
    val build: String,
    val iconUrl: String,
    val quality: ApplicationQuality,
    val majorVersion: String,
) {
    companion object {
        fun fromFeedItem(item: RemoteFeedItem): ApplicationManagerModelRemoteFeedItem = ApplicationManagerModelRemoteFeedItem(
            item.applicationType,
            item.presentableFullName,
            item.displayVersion.ifBlank { item.version },
            item.build,
            item.iconUrl,
            item.quality,
            item.majorVersion.name,
        )
    }
}

/** A tool on this machine as the window shows it. */
@Serializable
data class ApplicationManagerModelLocalEntryModel(
    val rootItem: ApplicationManagerModelRemoteFeedItem,
    val ready: Boolean,
    val pending: Boolean?,
    val presentablePath: String,
    val installDir: String,
    val isDetected: Boolean,
    val settingsModel: ToolSettingsModel,
    val showQuality: Boolean,
    val canBeUninstalled: Boolean,
    val promoteUninstall: Boolean,
    val settings: ChannelSettings?,
    val channelId: String,
    val instantRollback: RemoteFeedItem?,
    val update: RemoteFeedItem?,
    val skippedUpdate: RemoteFeedItem?,
    val downgrade: RemoteFeedItem?,
    val filter: ToolUpdateFilter,
    val openItems: List<ToolOpenItem>,
    val openItemsByScriptId: Map<String, ToolOpenItem>,
)

/** A tool of the feed as the window shows it. */
@Serializable
data class ApplicationManagerModelRemoteEntryModel(
    val rootItem: ApplicationManagerModelRemoteFeedItem,
    val isZombie: Boolean,
    val isOnline: Boolean,
    val remotePresentableFullName: String,
    val remoteItems: List<RemoteFeedItem>,
    val installedBuilds: List<String>,
    val toolOpenItem: ToolOpenItem.FeedItem,
)

/** A tool that an installed one opens projects with. */
@Serializable
data class ToolOpenItem(
    val key: String,
    val activeSubitem: Boolean,
    val channelId: String,
    val installDir: String,
    val feedItem: FeedItem,
) {
    @Serializable
    data class FeedItem(val applicationType: String, val build: String, val name: String)

    companion object {
        fun fromFeedItem(item: RemoteFeedItem): FeedItem = FeedItem(item.applicationType, item.build, item.presentableFullName)
    }
}

/** The update choices of a channel: the qualities it can follow and the major version it can stay on. */
@Serializable
data class ToolUpdateFilter(val quality: ToolUpdateQuality, val version: ToolUpdateVersion)

@Serializable
data class ToolUpdateQuality(val current: ApplicationQuality?, val levels: List<ToolUpdateQualityLevel>)

/** One quality to choose, with the channel settings that choosing it saves. */
@Serializable
data class ToolUpdateQualityLevel(
    val selected: Boolean,
    val model: String,
    val quality: ApplicationQuality,
    val settings: ChannelSettings?,
)

/** Whether updates stay on the current major version, with the channel settings that toggling it saves. */
@Serializable
data class ToolUpdateVersion(val enabled: Boolean, val settings: ChannelSettings?)

/** The name the window shows for a quality. */
fun ApplicationQuality.toModel(): String = name

/** The sections of a tool's settings page. */
@Serializable
data class ToolSettingsModel(
    var customNames: CustomNamesModel? = null,
    var shellScripts: ShellScriptsModel? = null,
    var resharper: JsonObject? = null,
)

/** The names the user gave the other tools, so that a new one differs from them. */
@Serializable
data class CustomNamesModel(val names: List<String>)

@Serializable
data class ShellScriptsModel(
    val createCustomScriptSupported: Boolean,
    val openShellScriptsFolderSupported: Boolean,
    val shellScriptsFolder: String?,
    val shellScriptNameByDefault: String?,
    val shellScriptName: String?,
)
