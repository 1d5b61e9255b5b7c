/*
 * Holds size, file count, free space and modification time for a directory, and combines such
 * values.
 */
package com.jetbrains.toolbox.util

import java.time.Instant
import java.util.stream.Stream

/**
 * Container for all information related to a directory
 */
data class DirectoryInfo(val size: Long, val filesCount: Int, val freeSpace: Long, val lastModified: Instant = Instant.EPOCH) {

  companion object {
    fun notNull(info: DirectoryInfo?): DirectoryInfo = info ?: DirectoryInfo(0, 0, 0)

    /**
     * Skips nulls, adds sizes and counts, keeps the smallest free space (0 when all are null) and
     * leaves lastModified at EPOCH.
     */
    fun sum(vararg info: DirectoryInfo?): DirectoryInfo {
      return DirectoryInfo(
        size = Stream.of(*info).filter { it != null }.mapToLong { it!!.size }.sum(),
        filesCount = Stream.of(*info).filter { it != null }.mapToInt { it!!.filesCount }.sum(),
        freeSpace = Stream.of(*info).filter { it != null }.mapToLong { it!!.freeSpace }.min().orElse(0))
    }
  }
}
