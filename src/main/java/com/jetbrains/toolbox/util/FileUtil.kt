/*
 * Sums the sizes and count of every file under a directory, with its volume's usable space; null
 * when the path is not a directory.
 */
package com.jetbrains.toolbox.util

import java.io.File

object FileUtil {
  fun directorySize(dir: File): DirectoryInfo? {
    if (!dir.isDirectory) return null
    val files = dir.walkTopDown().filter { it.isFile }.toList()
    return DirectoryInfo(files.sumOf { it.length() }, files.size, dir.usableSpace)
  }
}
