/*
 * Serializable view models that present installed and remote tools. They include a trimmed summary
 * of a RemoteFeedItem, local entries with their update, rollback, skipped and downgrade
 * candidates, remote entries, open-item descriptors, and models for update filters and per-tool
 * settings. Feed items are turned into these through the fromFeedItem factories, which copy
 * selected fields and choose display fallbacks.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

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
        /**
         * The name comes from presentableFullName, so a blank feed name yields the
         * applicationType. The version is displayVersion unless that is blank, then the raw
         * version. majorVersion keeps only its name and drops the order.
         */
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
        /**
         * Returns only the nested FeedItem summary. A blank feed name yields the applicationType
         * as the name.
         */
        fun fromFeedItem(item: RemoteFeedItem): FeedItem = FeedItem(item.applicationType, item.build, item.presentableFullName)
    }
}

@Serializable
data class ToolUpdateFilter(val quality: ToolUpdateQuality, val version: ToolUpdateVersion)

@Serializable
data class ToolUpdateQuality(val current: ApplicationQuality?, val levels: List<ToolUpdateQualityLevel>)

@Serializable
data class ToolUpdateQualityLevel(
    val selected: Boolean,
    val model: String,
    val quality: ApplicationQuality,
    val settings: ChannelSettings?,
)

@Serializable
data class ToolUpdateVersion(val enabled: Boolean, val settings: ChannelSettings?)

/**
 * The model string is the quality name alone, so two qualities with the same name but different
 * order map to the same string.
 */
fun ApplicationQuality.toModel(): String = name

/**
 * The fields are mutable and default to null, so a model can be built empty and filled in later.
 */
@Serializable
data class ToolSettingsModel(
    var customNames: CustomNamesModel? = null,
    var shellScripts: ShellScriptsModel? = null,
    var resharper: JsonObject? = null,
)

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
