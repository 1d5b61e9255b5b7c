package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** A project as the window shows it, with the tools that open it. */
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

/** Where a project lives. */
@Serializable
enum class ProjectType { Local }

/** The remote repository of a project. */
@Serializable
data class VcsInfo(val remoteUrl: String)

/** A tool a project can be opened with. */
@Serializable
data class OpenItem(val key: String, val applicationType: String, val channelId: String)
