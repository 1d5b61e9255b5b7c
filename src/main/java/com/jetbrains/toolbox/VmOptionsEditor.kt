/*
 * Reads a file's lines into a mutable list, treating a missing file as empty, and writes them back
 * newline-terminated, creating parent folders.
 */
package com.jetbrains.toolbox

import java.io.File

class VmOptionsEditor private constructor(val lines: MutableList<String>) {
    fun save(path: File) {
        path.parentFile?.mkdirs()
        path.writeText(lines.joinToString("\n", postfix = "\n"))
    }

    companion object {
        fun readVmOptions(path: File): VmOptionsEditor =
            VmOptionsEditor(if (path.isFile) path.readLines().toMutableList() else mutableListOf())
    }
}
