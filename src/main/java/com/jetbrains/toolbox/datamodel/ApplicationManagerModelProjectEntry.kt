/*
 * Serializable description of a project for presentation: its path, project metadata including VCS
 * remotes and light and dark icons, and the tools it can be opened with. OpenItem instances are
 * built from local feed items. Each carries a composite key and records whether the install
 * directory existed when it was built.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.LocalFeedItem
import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationManagerModelProjectEntry(
    val localPath: String,
    val projectJson: ProjectJson,
    val openItems: List<OpenItem>,
    val projectEntityId: String,
) {
    @Serializable
    data class ProjectJson(
        val name: String,
        val fullPath: String,
        val isFavorite: Boolean,
        val displayPath: String,
        val lastModified: Long,
        val vcsInfo: List<VcsInfo>,
        val lightIconUrl: String?,
        val darkIconUrl: String?,
        val type: ProjectType,
    )
}

@Serializable
enum class ProjectType { Local }

@Serializable
data class VcsInfo(val remoteUrl: String, val repoProvider: String? = null) {
    companion object {
        /**
         * NO_VCS has an empty remote URL and a null provider.
         */
        val NO_VCS = VcsInfo("")
    }
}

@Serializable
data class OpenItem(
    val key: String,
    val applicationType: String,
    val channelId: String,
    val build: String,
    val name: String,
    val installed: Boolean,
) {
    companion object {
        fun fromFeedItem(item: LocalFeedItem, customName: String): OpenItem = OpenItem(
            "${item.applicationType}/${item.channelId}/${item.build}", item.applicationType, item.channelId, item.build,
            customName.ifEmpty { item.feedItem.presentableFullName }, File(item.installDir).exists(),
        )
    }
}
