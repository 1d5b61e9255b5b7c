/*
 * Keeps one .desktop launcher per installed tool in the applications folder, driven by the OSLinks
 * install, change, refresh and uninstall callbacks. Each write or delete is followed by
 * updateIconCache, which runs the desktop database and icon cache tools when they are present. An
 * item's file path is built by getItemHelperPathImpl, then stored and read back through the base
 * class. That lets a refresh delete a launcher saved under an old name before writing the new one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProductInfo
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import org.tinylog.kotlin.Logger

class OSLinksLinux(
    private val applicationsPath: String,
    channelSettings: ChannelSettingsManagerBase
) : OSLinks(channelSettings) {
    override val name: String
        get() = "desktop entries"

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) = createDesktopFile(item)

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) =
        createDesktopFile(item)

    /**
     * Removing an item leaves its launcher in place; only uninstall deletes the file.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        removeDesktopFile(retrieveItemHelperPath(item))
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        val oldPath = retrieveItemHelperPath(item)
        // The stored path differs from one built from the current link name when that name has
        // changed. In that case the old launcher is deleted before the new one is written.
        if (oldPath != getItemHelperPathImpl(item, getItemLinkName(item))) {
            removeDesktopFile(oldPath)
        }
        createDesktopFile(item)
    }

    override fun getItemLinkName(item: LocalFeedItem): String {
        val customName = replaceRestrictedCharsAndTruncate(getCustomName(item))
        val linkName = item.feedItem.presentableFullName
        return when {
            customName.isNotEmpty() -> customName
            // A custom name wins. Otherwise channel ch-0 uses the product's full name, and any
            // other channel appends its quality name to keep launchers apart.
            item.channelId == "ch-0" -> linkName
            else -> "$linkName ${item.feedItem.quality.name}"
        }
    }

    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String =
        (File(applicationsPath) / ("tool-" + baseName.replace(Regex("[^\\p{L}\\p{N}._-]+"), "-") + ".desktop")).path

    private fun createDesktopFile(item: LocalFeedItem) {
        val command = item.feedItem.`package`.command
        // Items without a launch command get no launcher.
        if (command.isEmpty()) {
            return
        }
        val commandFile = File(item.installDir, command)
        val filename = storeItemHelperPath(item)
        // In Exec, a quote, backquote, dollar sign or backslash gets a backslash before it and %
        // is doubled, as desktop entry quoting needs. The trailing %u passes a URL through to the
        // tool.
        val params = linkedMapOf(
            "Version" to "1.0",
            "Type" to "Application",
            "Name" to getItemLinkName(item),
            "Icon" to iconOf(item),
            "Exec" to "\"" + commandFile.absolutePath.replace(Regex("[\"`$\\\\]"), "\\\\$0").replace("%", "%%") + "\" %u",
            "Categories" to "Development;IDE;",
            "Terminal" to "false",
            "StartupNotify" to "true",
        )
        writeDesktopFile(filename, params, emptyMap())
        Logger.info("Desktop entry written: $filename")
        updateIconCache()
    }

    private fun removeDesktopFile(filename: String) {
        if (File(filename).delete()) {
            Logger.info("Desktop entry removed: $filename")
            updateIconCache()
        }
    }

    private fun iconOf(item: LocalFeedItem): String {
        val infoFile = File(item.installDir) / "product-info.json"
        // Prefers the tool's own SVG named in product-info.json. A file that cannot be read or
        // parsed is logged and treated as having no icon.
        val svgIconPath = try {
            if (infoFile.isFile) jsonx.decodeFromString(ProductInfo.serializer(), infoFile.readText()).svgIconPath else null
        } catch (e: Throwable) {
            Logger.warn(e, "Unreadable $infoFile")
            null
        }
        val icon = svgIconPath?.let { File(item.installDir) / it }
        if (icon != null && icon.isFile) return icon.absolutePath
        val programIcon = File(iconFilename)
        // Otherwise falls back to the program's bundled icon, copied out of the resources the
        // first time and reused afterwards.
        if (!programIcon.exists()) {
            programIcon.parentFile.mkdirs()
            OSLinksLinux::class.java.getResourceAsStream("/toolbox.svg")!!.use { input -> programIcon.outputStream().use { input.copyTo(it) } }
        }
        return programIcon.path
    }

    companion object {
        val iconFilename: String
            get() = (StandardPaths.appLocalDataLocationFile / "toolbox.svg").path

        fun writeDesktopFile(filename: String, params: Map<String, String>, actions: Map<String, String>) {
            // Action ids keep only letters, digits and dashes, so "New Window" becomes NewWindow.
            // The ids line up with actions by index.
            val ids = actions.keys.map { name -> name.filter { it.isLetterOrDigit() || it == '-' } }
            val text = buildString {
                append("[Desktop Entry]\n")
                for ((key, value) in params) append("$key=$value\n")
                if (actions.isNotEmpty()) append("Actions=" + ids.joinToString("") { "$it;" } + "\n")
                // Each action reuses the main Exec line and appends its own arguments.
                for ((index, action) in actions.entries.withIndex()) {
                    append("\n[Desktop Action ${ids[index]}]\nName=${action.key}\nExec=${params["Exec"]} ${action.value}\n")
                }
            }
            val file = File(filename)
            file.parentFile?.mkdirs()
            file.writeText(text)
        }

        fun updateIconCache() {
            val dataHome = StandardPaths.applicationsLocationFile.parentFile
            val tools = listOf(
                "update-desktop-database" to listOf("-q", StandardPaths.applicationsLocationFile.path),
                "gtk-update-icon-cache" to listOf("-q", "-t", "-f", (dataHome / "icons/hicolor").path),
            )
            for ((tool, arguments) in tools) {
                val executable = StandardPaths.findExecutable(tool)
                if (executable == null) {
                    Logger.info("$tool is not installed: not run")
                    continue
                }
                // Each tool's last argument is the directory it works on, and the tool is skipped
                // when that directory is missing.
                if (!File(arguments.last()).isDirectory) {
                    continue
                }
                // Failures are logged rather than thrown, so one failing tool does not stop the
                // other or the caller.
                try {
                    Processes.executeProcessAndWait(executable, arguments)
                } catch (e: Throwable) {
                    Logger.warn(e, "$tool failed")
                }
            }
        }
    }
}
