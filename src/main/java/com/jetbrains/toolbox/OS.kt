package com.jetbrains.toolbox

import java.io.File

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

    /** The running launcher binary; the host names it in `toolbox.executable`, else the Java launcher that runs us. */
    val applicationExecutable: File
        get() = System.getProperty("toolbox.executable")?.let(::File)
            ?: ProcessHandle.current().info().command().map(::File).orElse(File(System.getProperty("java.home"), "bin/java"))
}
