package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.time.Instant

/** A project found on this machine and the tools that open it; [defaultOpenItemKey] names the one the user chose. */
data class Project(
    val name: String,
    val fullPath: String,
    val displayPath: String,
    val lastModified: Instant,
    val type: ProjectType,
    private val openItems: List<OpenItem> = emptyList(),
    val favorite: Boolean = false,
    val vcsInfo: List<VcsInfo> = emptyList(),
    val lightIconUrl: String? = null,
    val darkIconUrl: String? = null,
    val defaultOpenItemKey: ApplicationIdAndChannel = ApplicationIdAndChannel("", ""),
) {
    fun openItems(): List<OpenItem> = openItems
}
