/*
 * Resolves per-user and application directories for Windows, macOS and other systems from
 * environment variables, falling back to paths under home. Every property is a computed getter, so
 * nothing is cached. The JvmName annotations rename the property getters so they don't clash with
 * the get-prefixed functions of the same Java name.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * On Linux the XDG variables are honoured and everything else lies under the user's home, so that a temporary `HOME`
 * moves all of it.
 */
object StandardPaths {
    private const val APP_FOLDER = "toolbox"

    /**
     * An unset or blank variable counts as absent, so an empty XDG_DATA_HOME falls back to the
     * default.
     */
    private fun env(name: String): File? = System.getenv(name)?.takeIf { it.isNotBlank() }?.let(::File)

    @get:JvmName("homeFile")
    val home: File
        get() = env("HOME") ?: File(System.getProperty("user.home"))

    fun getHome(): File = home

    private val dataHome: File
        get() = when {
            OS.isWindows -> env("LOCALAPPDATA") ?: (home / "AppData/Local")
            OS.isMac -> home / "Library/Application Support"
            else -> env("XDG_DATA_HOME") ?: (home / ".local/share")
        }

    @get:JvmName("appLocalDataLocationFileProperty")
    val appLocalDataLocationFile: File
        get() = dataHome / APP_FOLDER

    fun getAppLocalDataLocationFile(): File = appLocalDataLocationFile

    val appLocalDataLocation: String
        get() = appLocalDataLocationFile.absolutePath

    val applicationDirs: List<File>
        get() = (System.getenv("XDG_DATA_DIRS")?.takeIf { it.isNotBlank() } ?: "/usr/local/share:/usr/share")
            .split(File.pathSeparator).filter { it.isNotBlank() }.map { File(it) / "applications" }

    val localAppData: String
        get() = System.getenv("LOCALAPPDATA") ?: (home / "AppData/Local").path

    fun getApplicationFile(): File = OS.applicationExecutable.absoluteFile

    @get:JvmName("applicationDirFile")
    val applicationDir: File
        get() = getApplicationFile().parentFile

    fun getApplicationDir(): File = applicationDir

    @get:JvmName("applicationsLocationFileProperty")
    val applicationsLocationFile: File
        get() = when {
            OS.isWindows -> (env("APPDATA") ?: (home / "AppData/Roaming")) / "Microsoft/Windows/Start Menu/Programs"
            OS.isMac -> home / "Applications"
            else -> dataHome / "applications"
        }

    fun getApplicationsLocationFile(): File = applicationsLocationFile

    fun getConfigLocationFile(): File = when {
        OS.isWindows -> env("APPDATA") ?: (home / "AppData/Roaming")
        OS.isMac -> home / "Library/Application Support"
        else -> env("XDG_CONFIG_HOME") ?: (home / ".config")
    }

    fun findExecutable(name: String): File? {
        // On Windows a name without .exe is tried with it first, so git finds git.exe before git
        // in each directory.
        val names = if (OS.isWindows && !name.endsWith(".exe")) listOf("$name.exe", name) else listOf(name)
        val dirs = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }
        // PATH order is kept, so the first existing executable file wins. An unset PATH or no
        // match yields null.
        return dirs.flatMap { dir -> names.map { File(dir, it) } }.firstOrNull { it.isFile && it.canExecute() }
    }

    val desktopLocation: File
        get() = home / "Desktop"

    val appRoamingDataLocationFile: File
        get() = env("APPDATA") ?: (home / "AppData/Roaming")
}
