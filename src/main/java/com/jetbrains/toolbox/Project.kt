/*
 * A project folder, together with the tools that can open it, its VCS remotes, its favourite flag
 * and its default tool key. The two lists are mutable, and appends and merges skip entries that
 * are already present.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.Version
import java.time.Instant

data class Project(
    val name: String,
    val fullPath: String,
    val displayPath: String,
    val lastModified: Instant,
    val type: ProjectType,
    private val openItems: MutableList<OpenItem> = mutableListOf(),
    private var isFavorite: Boolean = false,
    private val vcsItems: MutableList<VcsInfo> = mutableListOf(),
    val lightIconUrl: String? = null,
    val darkIconUrl: String? = null,
    private var defaultOpenItem: ApplicationIdAndChannel = ApplicationIdAndChannel("", ""),
    val isRemote: Boolean = false,
) {
    val favorite: Boolean get() = isFavorite

    val vcsInfo: List<VcsInfo> get() = vcsItems

    val defaultOpenItemKey: ApplicationIdAndChannel get() = defaultOpenItem

    fun openItems(): List<OpenItem> = openItems

    fun appendOpenItem(item: OpenItem) {
        // Equal items are skipped, so merging the same project twice adds nothing.
        if (item !in openItems) openItems += item
    }

    fun sortOpenItems() {
        // Installed tools come first, and within each group newer builds come first, compared as
        // versions.
        openItems.sortWith(compareByDescending<OpenItem> { it.installed }.thenByDescending { Version(it.build) })
    }

    fun merge(other: Project) {
        other.openItems.forEach(::appendOpenItem)
        other.vcsItems.forEach(::addVcsItem)
    }

    /**
     * A plain copy would share the two mutable lists. Fresh lists keep changes on the copy from
     * reaching the source.
     */
    fun deepCopy(): Project = copy(openItems = openItems.toMutableList(), vcsItems = vcsItems.toMutableList())

    fun setDefaultOpenItemKey(key: ApplicationIdAndChannel) {
        defaultOpenItem = key
    }

    fun setFavorite(value: Boolean) {
        isFavorite = value
    }

    fun addVcsItem(vcs: VcsInfo) {
        if (vcs !in vcsItems) vcsItems += vcs
    }

    companion object {
        /**
         * The arguments are reversed, so sorting puts the newest projects first.
         */
        fun compareByTime(a: Project, b: Project): Int = b.lastModified.compareTo(a.lastModified)
    }
}

enum class ProjectsUpdateReason { LOCAL_ENTRIES_CHANGED, FORCED_UPDATE }
