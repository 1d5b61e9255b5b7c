// Stand-in for the Win32 bridge of the host program (the native launcher), which is not here: the registry reads of
// the Windows scanner find nothing, and no shell link is written or read. Only the members that the built files call.
package com.jetbrains.toolbox

import java.io.File

object Win32Integration {
    enum class RegistryHive { RegistryHive_HKLM, RegistryHive_HKCU }

    fun listRegKeys(hive: RegistryHive, key: String, isWOW6432node: Boolean = false): List<String> = emptyList()

    fun readRegValue(hive: RegistryHive, key: String, name: String, isWOW6432node: Boolean = false): String = ""

    fun listRegValues(hive: RegistryHive, key: String): List<String> = emptyList()
    class ShortcutInfo(val target: String)

    fun ensureShortcut(linkName: String, appName: String, targetPath: String) {}

    fun removeShortcut(linkName: String) {}

    fun readShortcutTarget(link: File): ShortcutInfo? = null

    fun convertArgListToString(args: List<String>): String = args.joinToString(" ") { arg ->
        if (arg.isNotEmpty() && arg.none { it == ' ' || it == '\t' || it == '"' }) arg
        else "\"" + arg.replace(Regex("(\\\\*)\""), "$1$1\\\\\"").replace(Regex("(\\\\+)$"), "$1$1") + "\""
    }

    /** Clears the hidden and read-only attributes of [file]; only the write permission means anything here. */
    fun setFileAttributesNormal(file: File) {
        file.setWritable(true)
    }

    /** The user's environment as Windows keeps it: none here, so a process keeps the program's own. */
    fun getCurrentUserEnvironment(): Map<String, String> = errorResult("No Windows user environment here")

    /** Starting a process as administrator needs the Windows elevation prompt, which is not here. */
    fun runProcessElevated(path: File, arguments: List<String>, workingDir: File): Unit =
        errorResult("Cannot run $path as administrator here")

    fun processHasAtLeastOneVisibleWindow(pid: Long): Boolean = false

    // The program's own Windows integration (Start menu link, autorun entry, URL handler, registry values, Explorer):
    // there is no Windows shell here, so they do nothing.
    fun ensureStartMenuShortcut() {}

    fun removeStartMenuShortcut() {}

    fun ensureAutoRunEntry() {}

    fun removeAutoRunEntry() {}

    fun registerProtocolHandler(scheme: String, executable: File) {}

    fun unregisterProtocolHandler(scheme: String) {}

    fun writeRegValue(hive: RegistryHive, key: String, name: String, value: String) {}

    fun deleteRegKey(hive: RegistryHive, key: String) {}

    fun openExplorerAndSelect(path: String) {}

    fun listPathsOfWindowsRunningProcesses(): List<String> = emptyList()
}

fun getIconUrlFromExe(exe: File): String = ""
