package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** The disk space the tools, the download cache and the leftovers of old IDE versions take, as the UI shows it. */
interface ApplicationDiskUsage : CoroutineScope {
    val diskUsage: StateFlow<DiskUsage>

    suspend fun clearDownloadCache()

    /** Removes [oldConfigDirs]; gives back those that could not be removed. */
    suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo>
}
