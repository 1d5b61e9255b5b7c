/*
 * Contract for a coroutine-scoped service that publishes disk usage as a StateFlow, clears the
 * download cache and removes leftover IDE directories.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface ApplicationDiskUsage : CoroutineScope {
    val diskUsage: StateFlow<DiskUsage>

    suspend fun clearDownloadCache()

    suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo>
}
