/*
 * Holds the outcome of an update check: the offered build, its notes, download state,
 * incompatibility messages and quality filter options.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

data class UpdateInfo(
    val hasUpdate: Boolean,
    val build: String?,
    val whatsNew: String?,
    val isDownloaded: Boolean,
    val incompatibilitiesMessage: List<String>,
    val filtersJSON: SelfUpdateFilter,
    val currentVersionModel: RemoteFeedItem?,
)

data class SelfUpdateFilter(val options: List<ApplicationQuality>)
