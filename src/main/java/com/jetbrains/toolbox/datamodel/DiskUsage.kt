/*
 * Aggregates application size, download size and leftover IDE directory info, all defaulting to
 * zero or empty.
 */
package com.jetbrains.toolbox.datamodel

data class DiskUsage(
    val applicationSize: Long = 0L,
    val downloadSize: Long = 0L,
    val leftoverIDEDirectoryInfo: List<LeftoverIDEDirectoryInfo> = emptyList(),
)
