/*
 * Keeps Windows shortcut files in step with the installed state of feed items. Install, change and
 * refresh events all go through createShortcut, which records the item's link name, writes its
 * shortcut, and then rewrites any desktop or roaming-folder shortcuts that point into the item's
 * channel directory. Uninstall deletes the shortcut under the previously recorded name, and
 * cleanupOsLinks deletes links whose targets no longer exist. Link names come from
 * getItemHelperPathImpl and are saved and read back through storeItemHelperPath and
 * retrieveItemHelperPath, so refresh must read the old name before createShortcut replaces it.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * pathInfix is put in front of every link name and is also the subfolder that cleanupOsLinks
 * scans, so it must carry its own separator.
 */
class OSLinksWindows(
    private val pathInfix: String,
    channelSettings: ChannelSettingsManagerBase
) : OSLinks(channelSettings) {
    override val name: String
        get() = strings[2]

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        createShortcut(item)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        createShortcut(item)
    }

    /**
     * Left empty, so this event leaves any existing shortcut in place.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        val appPackage = item.feedItem.`package`
        // Items without a command never get a shortcut from createShortcut, so there is nothing to
        // delete.
        if (appPackage.command.isEmpty()) {
            return
        }
        removeApplicationShortcut(item, retrieveItemHelperPath(item))
    }

    override suspend fun onApplicationRefresh(
        item: LocalFeedItem,
        progress: ActionProgress?
    ) {
        // The stored name is read here before createShortcut overwrites it, so a renamed link can
        // still be found and deleted.
        val linkName = retrieveItemHelperPath(item)
        val newName = getItemHelperPathImpl(item, getItemLinkName(item))
        if (newName != linkName) {
            removeApplicationShortcut(item, linkName)
        }
        createShortcut(item)
    }

    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
        // The custom name is cleaned and truncated first, and an empty result falls back to
        // baseName.
        val customName = replaceRestrictedCharsAndTruncate(getCustomName(item))
        val usedParamName = customName.isEmpty()
        var effectiveName: String
        if (usedParamName) {
            effectiveName = baseName
            val feedItem = item.feedItem
            // Items outside this channel get their quality appended to the link name
            if (item.channelId != strings[8]) {
                val quality = feedItem.quality.name
                // For example, baseName "IDE" with quality Q becomes "IDE Q".
                effectiveName += " $quality"
            }
        } else {
            effectiveName = customName
        }
        if (pathInfix.isEmpty()) {
            return effectiveName
        }
        // The infix is joined with no separator, so "Apps/" and "IDE Q" give "Apps/IDE Q".
        return "$pathInfix$effectiveName"
    }

    private fun ensureApplicationShortcut(item: LocalFeedItem, linkName: String) {
        // On other systems this returns at once, so callers need no platform check of their own.
        if (!OS.isWindows()) {
            return
        }
        val path = resolveShortcutTargetPath(item)
        val customName = getCustomName(item)
        // A null path means there is no command or the lookup failed, so no shortcut is written.
        if (path == null) {
            return
        }
        val winLinkName =
            if (linkName.endsWith(strings[3])) linkName else linkName + strings[5]
        // The shortcut title uses the custom name when one is set, and otherwise the full name
        // with the version.
        val appName = if (customName.isEmpty()) item.feedItem.presentableFullNameAndVersion else customName
        Win32Integration.ensureShortcut(winLinkName, appName, path)
    }

    private fun removeApplicationShortcut(item: LocalFeedItem, linkName: String) {
        val winLinkName =
            if (linkName.endsWith(strings[5])) linkName else linkName + strings[5]
        Win32Integration.removeShortcut(winLinkName)
    }

    private fun createShortcut(item: LocalFeedItem) {
        val hasNoCommand = item.feedItem.`package`.command.isEmpty()
        if (hasNoCommand) {
            return
        }
        // The name is stored before anything is written, so later refresh or uninstall calls use
        // this exact name.
        val itemHelperPath = storeItemHelperPath(item)
        ensureApplicationShortcut(item, itemHelperPath)
        val channelDirectory = item.channel.channelDirectory
        Logger.debug(strings[13] + channelDirectory)
        // Refresh existing shortcuts elsewhere that point into this channel's directory
        val searchDirs = listOf(
            StandardPaths.desktopLocation,
            StandardPaths.appRoamingDataLocationFile / strings[14]
        )
        for (curDir in searchDirs) {
            if (!curDir.exists()) {
                continue
            }
            // listFiles returns null when the folder can't be read, which is treated as having no
            // shortcuts.
            val shortcuts = curDir.listFiles { f -> f.isFile && f.extension == strings[11] } ?: emptyArray()
            for (shortcut in shortcuts) {
                val target = Win32Integration.readShortcutTarget(shortcut)
                // The match is a prefix test on the canonical channel path, and a matching
                // shortcut is rewritten in place by passing its absolute path as the link name.
                if (target != null && target.target.startsWith(channelDirectory.canonicalPath)) {
                    Logger.debug(strings[10] + shortcut.absolutePath)
                    ensureApplicationShortcut(item, shortcut.absolutePath)
                }
            }
        }
    }

    override fun cleanupOsLinks() {
        val linksDir = if (pathInfix.isNotEmpty()) {
            StandardPaths.applicationsLocationFile / pathInfix
        } else {
            StandardPaths.applicationsLocationFile
        }
        Logger.info(strings[12] + linksDir)
        val links = linksDir.listFiles() ?: emptyArray()
        for (link in links) {
            val target = Win32Integration.readShortcutTarget(link)
            // Files that can't be read as shortcuts are skipped and never deleted.
            if (target == null) {
                continue
            }

            val targetFile = File(target.target)
            // Only links whose target file is gone are removed.
            if (targetFile.exists()) {
                continue
            }

            Logger.debug(strings[16] + link)
            link.delete()
        }
    }

    companion object {
        /**
         * The table is built once, when the companion object is first used, and fills 19 slots.
         */
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(19)
            var count = 0
            var data = "\u0017\u0001\u0017\u0010j2n&BPY|(ztZ\u0019Zr5\u00047*a?\u0001\u0017\u00047*a?\u0001\u0017\u0001\u0017\u0004z.\"d\u0001\u0017"
            var length = data.length
            var chunk = 1
            var pos = -1
            var key = 23
            var lastPart = false
            // Each entry is prefixed by its length; the table is stored in two parts with different keys
            while (true) {
                // The increment steps past the length character so that the substring starts on
                // the entry itself.
                pos++
                decoded[count++] = decodeString(key, toXorChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ")M\u0003E!p\"\u000E\u0005\u0019G1r#\u001FAV\u0017\u0003\u0016K\u0007\u001C(@\u0001X#z9\u001D\u0005\u001FC4\u007F2ZV\u0004X'g4\u000FQ\u001F\u0017<}w\u001C/U\u0008V!z9\u001D\u0005\u0018_03\$\u0012J\u001EC6f#\u0009\u0005\u0005Y!|w<7L\u000FE:`8\u001CQC~;g2\u0008K\u0009CuV/\u000AI\u0003E0ax+P\u0005T>3\u001B\u001BP\u0002T=<\u0002\u0009@\u001E\u0017\u0005z9\u0014@\u0008\u0018\u0001r\$\u0011g\u000DE\u0001t\u0018)Q\u000D[03\$\u0012J\u001EC6f#ZW\u0009Z:e2\u001E\u001FL\u0001t\u0001t"
                length = data.length
                chunk = 18
                pos = -1
                key = 116
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        fun resolveShortcutTargetPath(item: LocalFeedItem): String? {
            val appPackage = item.feedItem.`package`
            if (appPackage.command.isEmpty()) {
                return null
            }
            val pathUnderRootDirectory = try {
                getPathUnderRootDirectory(File(item.installDir), appPackage.command)
            } catch (error: Throwable) {
                Logger.error(error)
                return null
            }
            return pathUnderRootDirectory.absolutePath
        }

        private fun toXorChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Single-character chunks get an extra XOR with 0x23 before the keyed decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters, and each character is XORed with key xor
                // mask. For example, key 23 at index 0 gives 23 xor 14 = 25.
                val mask = when (index % 7) {
                    0 -> 14
                    1 -> 81
                    2 -> 24
                    3 -> 67
                    4 -> 33
                    5 -> 103
                    else -> 35
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
