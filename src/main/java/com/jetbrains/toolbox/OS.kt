/*
 * Reads facts about the running system once, on first use of the object: OS family, process id,
 * kernel name and version, CPU architecture and default charset. The family flags test prefixes of
 * the lowercased os.name, so at most one of them is true. type falls back to linux when none
 * match. glibcVersion runs a command, but only on its first access.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import java.io.File
import java.nio.charset.Charset

object OS {
    private val osName = System.getProperty("os.name").lowercase()

    @get:JvmName("isWindowsOS")
    val isWindows: Boolean = osName.startsWith("windows")
    @get:JvmName("isMacOS")
    val isMac: Boolean = osName.startsWith("mac")
    @get:JvmName("isLinuxOS")
    val isLinux: Boolean = osName.startsWith("linux")

    fun isWindows(): Boolean = isWindows
    fun isMac(): Boolean = isMac
    fun isLinux(): Boolean = isLinux

    /**
     * Resolution order: the toolbox.executable property, then the current process's command, then
     * bin/java under java.home.
     */
    val applicationExecutable: File
        get() = System.getProperty("toolbox.executable")?.let(::File)
            ?: ProcessHandle.current().info().command().map(::File).orElse(File(System.getProperty("java.home"), "bin/java"))

    @get:JvmName("pid")
    val PID: Long = ProcessHandle.current().pid()

    fun getPID(): Long = PID

    val xdgCurrentDesktop: String
        get() = System.getenv("XDG_CURRENT_DESKTOP").orEmpty()

    val type: String = when {
        isWindows -> "windows"
        isMac -> "mac"
        else -> "linux"
    }

    val kernelName: String = System.getProperty("os.name")

    val kernelVersion: Version = Version(System.getProperty("os.version"))

    /**
     * Maps the two common spellings of each architecture to one name, for example amd64 becomes
     * x86_64. Any other value passes through unchanged.
     */
    val cpuArch: String = when (val arch = System.getProperty("os.arch")) {
        "amd64", "x86_64" -> "x86_64"
        "arm64", "aarch64" -> "aarch64"
        else -> arch
    }

    fun isMacArm(): Boolean = isMac && cpuArch == "aarch64"

    val systemCharset: Charset = Charset.defaultCharset()

    val glibcVersion: String by lazy {
        if (!isLinux) return@lazy ""
        try {
            val process = ProcessBuilder("getconf", "GNU_LIBC_VERSION").redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            // Keeps the last space-separated word of the output, for example 2.35 from "glibc
            // 2.35". A non-zero exit or any exception gives an empty string.
            if (process.waitFor() == 0) output.trim().substringAfterLast(' ') else ""
        } catch (e: Exception) {
            ""
        }
    }
}
