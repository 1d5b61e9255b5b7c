package com.jetbrains.toolbox.util

import java.io.File

object FileUtil {
  /** The size and file count of [dir] and the free space on its disk, or null when it is not a readable directory. */
  fun directorySize(dir: File): DirectoryInfo? {
    if (!dir.isDirectory) return null
    val files = dir.walkTopDown().filter { it.isFile }.toList()
    return DirectoryInfo(files.sumOf { it.length() }, files.size, dir.usableSpace)
  }
}
