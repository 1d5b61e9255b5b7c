package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/** What the window shows about an update of the program itself. */
data class UpdateInfo(
    val hasUpdate: Boolean,
    val build: String?,
    val whatsNew: String?,
    val isDownloaded: Boolean,
    val incompatibilitiesMessage: List<String>,
    val filtersJSON: SelfUpdateFilter,
    val currentVersionModel: RemoteFeedItem?,
)

/** The qualities of the program's updates to choose from, the most stable first. */
data class SelfUpdateFilter(val options: List<ApplicationQuality>)
