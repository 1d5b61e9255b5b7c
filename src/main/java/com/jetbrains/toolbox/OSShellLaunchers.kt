/*
 * Keeps one launcher file per application item in a shell-links folder and updates it as the
 * application is installed, changed, refreshed or uninstalled. Each rebuild first deletes the
 * launcher recorded in the item's marker file, then resolves a new path, records it in the marker
 * and writes either a symbolic link or a generated script there. Uninstalling deletes the recorded
 * launcher. Creation and removal share one mutex, so marker reads and writes for concurrent events
 * happen one at a time. Every message and path piece comes from string tables built by loadStrings
 * when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class OSShellLaunchers(private val mySettingsManager: SettingsManagerImpl,
                       private val myNameResolver: OSShellLaunchersScriptNameResolver) : ApplicationHandler() {

    /**
     * Serialises createShellScript and removeShellScript, which both read, delete and rewrite the
     * same marker file.
     */
    private var myLock = Mutex()

    override val name get() = strings[13]

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) = createShellScript(item)

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) = createShellScript(item)

    /**
     * Removal keeps the launcher; only uninstall deletes it.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) = Unit

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) = removeShellScript(item)

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) = createShellScript(item)

    suspend fun createShellScript(item: LocalFeedItem) {
        myLock.withLock {
            // An item qualifies when it has IntelliJ platform data or a matching application type;
            // any other item is left untouched.
            val shouldBeOnPath = item.feedItem.intelliJPlatform != null
            val isLink = item.feedItem.applicationType == strings[15]
            if (shouldBeOnPath || isLink) {
                // Deletes the launcher recorded by an earlier run before writing a new one, so
                // renaming the target leaves no stale launcher.
                loadAndRemoveLinkFile(item)
                // With no links folder, or a name that is unresolvable or not allowed, nothing is
                // written and the marker stays deleted.
                val filePath = resolveLinkFileName(item) ?: return
                val markerFile = resolveMarkerFile(item)
                markerFile.parentFile.mkdirs()
                // The marker is written before the launcher, so a later call can find and delete
                // the path even if writing the launcher fails.
                markerFile.writeText(filePath)
                val scriptFile = File(filePath)
                scriptFile.parentFile.mkdirs()
                if (isLink) {
                    // File and link work runs on the IO dispatcher and can be cancelled while it
                    // blocks.
                    runInterruptible(Dispatchers.IO) {
                        val appDir = item.applicationDir.path

                        // The link target is a fixed path under the application directory that
                        // depends on the OS; an unknown OS raises an error.
                        val target = if (OS.isLinux()) {
                            Path.of(appDir, LinkStrings.strings[4], LinkStrings.strings[13], LinkStrings.strings[7], LinkStrings.strings[15])
                        } else if (OS.isMac()) {
                            Path.of(appDir, LinkStrings.strings[6], LinkStrings.strings[9], LinkStrings.strings[3], LinkStrings.strings[2])
                        } else {
                            if (OS.isWindows()) {
                                Path.of(appDir, LinkStrings.strings[9], LinkStrings.strings[3], LinkStrings.strings[16])
                            } else {
                                error(LinkStrings.strings[11])
                            }
                        }

                        try {
                            // Windows gets a text file that embeds the target path; other systems
                            // get a symbolic link.
                            if (OS.isWindows()) {
                                @Suppress("BlockingMethodInNonblockingContext")
                                scriptFile.writeText((LinkStrings.strings[5] +
                                        target +
                                        LinkStrings.strings[0]).trimMargin(), OS.systemCharset)
                                Logger.info(LinkStrings.strings[14] + scriptFile + LinkStrings.strings[1] + target)

                            } else {
                                Files.createSymbolicLink(scriptFile.toPath(), target)
                                Logger.info(LinkStrings.strings[10] + scriptFile + LinkStrings.strings[8] + target)
                            }
                            return@runInterruptible
                        } catch (t: Throwable) {
                            Logger.error(t, LinkStrings.strings[12])
                            return@runInterruptible
                        }
                    }

                } else if (shouldBeOnPath) {
                    // If script generation throws, the marker already names a path that has no
                    // file.
                    val script = try {
                        OSShellLaunchersGenerator.generateShellScript(item)
                    } catch (t: Throwable) {
                        Logger.error(t, strings[9])
                        return
                    }
                    scriptFile.writeText(script, OS.systemCharset)
                    // Other users may read and execute the script, and only the owner may write
                    // it.
                    if (!OS.isWindows()) {
                        scriptFile.setReadable(true, false)
                        scriptFile.setWritable(true, true)
                        scriptFile.setExecutable(true, false)
                    }
                    Logger.debug(strings[2] + scriptFile)
                }
            }
        }
    }


    /**
     * Reads and deletes the marker even when no new path can be resolved.
     */
    private suspend fun removeShellScript(item: LocalFeedItem) {
        myLock.withLock {
            val shouldBeOnPath = item.feedItem.intelliJPlatform != null
            val isLink = item.feedItem.applicationType == strings[1]
            if (!shouldBeOnPath && !isLink) {
                return
            }

            // Deletes the file named in the marker and returns that path.
            val oldFilePath = loadAndRemoveLinkFile(item)

            val filePath: String = resolveLinkFileName(item) ?: return

            // The path resolved now is deleted as well when it differs from the recorded one, for
            // example after the folder setting changed.
            if (oldFilePath != filePath) {
                File(filePath).delete()
                Logger.debug(strings[7] + filePath)
            }
        }
    }

    /**
     * Joins the links folder and the resolved item name, e.g. "/home/u/bin" and "idea" give
     * "/home/u/bin/idea"; returns null when either part is missing or the name is rejected.
     */
    private fun resolveLinkFileName(item: LocalFeedItem): String? {

        val dirName = mySettingsManager.getShellLinksFolderOrDefault()
            ?: return null

        val filename: String? = myNameResolver.resolveItemPath(item)
        if (filename == null) {
            Logger.debug(strings[4] + item + strings[0])
            return null
        }

        if (!filename.isAllowedFilename()) {
            Logger.debug(strings[10] + filename + strings[8])
            return null
        }
        return "$dirName${File.separator}$filename"
    }

    private fun loadAndRemoveLinkFile(item: LocalFeedItem): String {

        var oldFilePath = ""
        val markerFile = resolveMarkerFile(item)
        // Marker files of 1024 bytes or more are not read as a path, though they are still deleted
        // below.
        if (markerFile.exists() && markerFile.length() < 1024) {
            oldFilePath = markerFile.readText()
            File(oldFilePath).delete()
            Logger.debug(strings[3] + oldFilePath)
        }
        markerFile.delete()
        return oldFilePath
    }

    /**
     * The marker sits in the item's channel directory under a fixed name, so each channel has one
     * launcher record.
     */
    fun resolveMarkerFile(item: LocalFeedItem): File = File(item.channel.channelDirectory, strings[5])

    companion object {
        private val strings = loadStrings(
            17, 0x64, intArrayOf(114, 117, 46, 62, 108, 84, 100),
            Triple("!*\"*z[khn\u0003nf8\u0016^b4-\u007F\u000Bhnx81g\u000Bl\u007Fc%5vE!-\u001F]x47zDn~*\")vGw-y23z[o-x4,|]~i0q\u0019Ceq2{Nwa*\"\"aBky*? ~N;ke#a\u000D#y9\$\u007FG6~i#(c_\u0001D\u0016^b4-\u007F\u000Bhnx81g\u000Bihg>7vO!-\u0019**823Ety*0-\u007FDlhn}a`@r}z4%'Yb4a`C~afq2pYr}~q\"|^wi*?.g\u000Byh*6\$}Nil~4%\u0013^b4-\u007F\u000Bhnx81g\u000Bulg4a4\u0001D", '\u0009', 127),
            Triple("m\u000FWK\u001D\u0004V\"^EV\u0016\u000BRg@W\u0001m\u0003GO\u0011\u0001m", '\u0001', 86)
        )

        // A nested object keeps this table from being built until the link branch first uses it.
        private object LinkStrings {
            val strings = loadStrings(
                17, 0xf, intArrayOf(29, 91, 50, 98, 11, 79, 15),
                Triple("*n\u0002]\u0014\u0004(c\u0019W\u0003k\"N\u0003j'I\u0003d'E\u000Dt\u000EB\u0014v5:g(A}bx\u0008K!I\u0003{4n{\u0003j'I\u0004(c\u0019W\u0003i>W\u0017[7J\u0015q6sknK\u001Ep1:k<B\u0016j?~2n\u0019\\&N\u0004>\u0015I(&F\u0004>4u(:H\u0018rzva L\u0004", '\u0005', 21),
                Triple("N4PE`!fq|V\u000Ay\$l:2Z\u0011,*m:?G\u0000m<m~\u0003{,E\u0012V=@\u000Bo mh|B\u0017e<|\u007F2\u000FE\u0003y0\\\u0007y0\\Ki0m", '\u001D', 7)
            )

        }

    }
}

/**
 * Decodes a table of XOR-encoded strings; each blob holds length-prefixed chunks,
 * the first chunk's length is given with the blob together with its key seed.
 */
private fun loadStrings(count: Int, shortMask: Int, keys: IntArray, vararg blobs: Triple<String, Char, Int>): Array<String> {
    val table = arrayOfNulls<String>(count)
    var index = 0
    for ((blob, firstLength, seed) in blobs) {
        // A blob's first chunk length comes from the triple; each later chunk's length is the char
        // just before that chunk.
        var length = firstLength.code
        var pos = 0
        while (true) {
            val chars = blob.substring(pos, pos + length).toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor shortMask).toChar()
            }
            for (k in chars.indices) {
                // Char k is XORed with the seed XOR keys[k % 7], so the seven keys repeat every
                // seven chars.
                chars[k] = (chars[k].code xor (seed xor keys[k % 7])).toChar()
            }
            table[index++] = String(chars).intern()
            pos += length
            // Stops once the position reaches the blob's end; the table index keeps running across
            // blobs, so the chunks of all blobs together must number exactly count.
            if (pos >= blob.length) break
            length = blob[pos].code
            pos++
        }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}
