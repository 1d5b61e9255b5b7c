package com.jetbrains.toolbox

import java.io.File

/** The lines of a `.vmoptions` file (JVM options, one a line), read, changed and written back. */
class VmOptionsEditor private constructor(val lines: MutableList<String>) {
    fun save(path: File) {
        path.parentFile?.mkdirs()
        path.writeText(lines.joinToString("\n", postfix = "\n"))
    }

    companion object {
        /** The file's lines; none when it does not exist. */
        fun readVmOptions(path: File): VmOptionsEditor =
            VmOptionsEditor(if (path.isFile) path.readLines().toMutableList() else mutableListOf())
    }
}
