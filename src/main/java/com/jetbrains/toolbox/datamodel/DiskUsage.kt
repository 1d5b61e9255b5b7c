package com.jetbrains.toolbox.datamodel

/** What the tools, the download cache and the directories that old IDE versions left take on disk. */
data class DiskUsage(
    val applicationSize: Long = 0L,
    val downloadSize: Long = 0L,
    val leftoverIDEDirectoryInfo: List<LeftoverIDEDirectoryInfo> = emptyList(),
)
