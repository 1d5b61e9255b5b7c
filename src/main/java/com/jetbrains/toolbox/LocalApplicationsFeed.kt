/*
 * Tracks where installed applications live on disk and moves that whole tree when the
 * install-directory setting changes. The constructor reads the directory from the settings and
 * creates its feed subdirectory. Path helpers and the loader calls all build on the single mutable
 * applicationsDirectory field. onSettingsChange compares the field with the new setting, checks
 * free space, moves the files, and only then updates the field. On any failure, the setting is
 * written back from the unchanged field. Log and message text comes from a string table built once
 * in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class LocalApplicationsFeed(
    settingsManager: SettingsManager,
    private val notifications: Notifications
) {
    /**
     * The root for every path this class builds; it is reassigned only after a directory move
     * succeeds.
     */
    private var applicationsDirectory: File

    init {
        val installDir = settingsManager.settings.value.getApplicationInstallDirectory()
        val applicationsDir = File(installDir)
        Logger.info(strings[30] + applicationsDir + strings[4])
        // The feed subdirectory is created eagerly, and mkdirs also creates a missing install
        // directory.
        val applicationsFeedDir = File(applicationsDir, strings[7])
        if (!applicationsFeedDir.exists()) {
            applicationsFeedDir.mkdirs()
        }
        applicationsDirectory = applicationsDir
    }

    fun getChannelDir(applicationType: String, channelId: String): File {
        // The layout is root, then the strings[7] subdirectory, then application type, then
        // channel id.
        return File(applicationsDirectory, strings[7]) / applicationType / channelId
    }

    fun getInstallDir(channelId: String, item: RemoteFeedItem): File {
        // Each build of an item gets its own folder under the channel directory, named after
        // item.build.
        return File(getChannelDir(item.applicationType, channelId), item.build)
    }

    fun fetchLocalItems(locals: LocalApplications): List<LocalFeedItem> {
        return LocalApplicationsFeedLoader(applicationsDirectory).start(locals)
    }

    /**
     * A channel flagged as detected goes to errorResult before the loader is built. The `!!` turns
     * a null result from the loader into a NullPointerException.
     */
    fun refreshItem(channel: LocalChannel, installDir: File, item: RemoteFeedItem): LocalFeedItem {
        if (channel.isDetected) {
            errorResult(strings[3])
        }
        val loader = LocalApplicationsFeedLoader(applicationsDirectory)
        return loader.refreshItem(channel, installDir.canonicalPath, item)!!
    }

    /**
     * Updates local resources if application directory has changed. If something goes wrong,
     * restores the state.
     *
     * @param settingsManager object responsible to operate with current settings.
     * @param locals local applications object, used only to update local feed.
     */
    suspend fun onSettingsChange(settingsManager: SettingsManagerImpl, locals: LocalApplications) {
        val settingsContainer = settingsManager.settings

        val newApplicationsDirectory = File(settingsContainer.value.getApplicationInstallDirectory())

        // File equality compares paths, so a setting that is unchanged, or spelled identically,
        // does no work.
        if (applicationsDirectory == newApplicationsDirectory) {
            return
        }

        settingsManager.modalActionProgress(
            i18n.tr(
                strings[18],
                newApplicationsDirectory
            )
        )

        // The source is taken from the current root before the field is replaced.
        val oldApplicationDir = getApplicationsDir()
        val newApplicationDir = newApplicationsDirectory / strings[7]
        val usableSpace = newApplicationsDirectory.usableSpace
        // If usableSpace reports 0, freeSpace is used instead.
        val newDirUsableSpace = if (usableSpace > 0L) usableSpace else newApplicationsDirectory.freeSpace
        // The old tree is only measured when some space was reported. Otherwise the size stays 0
        // and the space check below passes.
        val currentDirSize = if (newDirUsableSpace > 0) getDirectoryInfo(oldApplicationDir).size else 0
        // The move goes ahead when no space figure is available or the tree fits. For example, 5
        // GB of data against 3 GB usable takes the else branch and aborts.
        if (newDirUsableSpace <= 0 || currentDirSize <= newDirUsableSpace) {
            // If there is nothing to move, only the empty target is created.
            if (!oldApplicationDir.exists()) {
                Logger.info(strings[35])
                newApplicationDir.mkdirs()
            } else {
                try {
                    moveLocalItems(oldApplicationDir, newApplicationDir)
                } catch (e: Throwable) {
                    val errorMessage = e.message ?: strings[40]
                    Logger.error(strings[32] + errorMessage)
                    notifications.showErrorMessage(i18n.tr(strings[24]))
                    // The return skips the field assignment below, so abortMoveLocalItems restores
                    // the setting from the old root.
                    abortMoveLocalItems(settingsManager)
                    return
                }
            }

            // The field is assigned only after the move, so every earlier exit leaves the old root
            // in place.
            applicationsDirectory = newApplicationsDirectory
            locals.updateLocalFeed()
            settingsManager.modalActionFinished()
            notifications.showInfoMessage(i18n.tr(strings[19]))
        } else {
            // Sizes are formatted once for the log line and again for the translated message.
            val currentDirHumanSize = humanFileSize(currentDirSize)
            val newDirUsableHumanSize = humanFileSize(newDirUsableSpace)
            Logger.error(strings[33] + currentDirHumanSize + strings[26] + newDirUsableHumanSize)
            notifications.showErrorMessage(
                i18n.tr(
                    strings[0],
                    humanFileSize(currentDirSize),
                    humanFileSize(newDirUsableSpace)
                )
            )
            abortMoveLocalItems(settingsManager)
        }
    }

    private fun getApplicationsDir() = File(applicationsDirectory, strings[21])

    /**
     * A plain move is tried first, then copy-and-delete. If copying fails, the partial target is
     * removed and errorResult is called. Failures while cleaning up are only logged. Every path
     * that returns gives true.
     */
    private fun moveLocalItems(
        oldAppDirectory: File,
        newAppDirectory: File
    ): Boolean {
        Logger.info(strings[44] + oldAppDirectory + strings[11] + newAppDirectory)

        // An existing target directory is never merged into: this goes to errorResult before any
        // files are touched.
        if (newAppDirectory.exists()) {
            Logger.error(strings[5])
            errorResult(strings[17])
        }

        try {
            moveFile(oldAppDirectory, newAppDirectory)
        } catch (e: Throwable) {
            Logger.error(e, strings[31] + oldAppDirectory + strings[38] + newAppDirectory)
            Logger.info(strings[37])
            try {
                // This fallback runs when moveFile throws.
                copyRecursively(oldAppDirectory, newAppDirectory)
            } catch (e: Throwable) {
                Logger.error(e, strings[12] + oldAppDirectory + strings[6] + newAppDirectory)
                try {
                    // The partial copy is removed so that the target path does not exist for a
                    // later attempt.
                    removeDirectoryRecursive(newAppDirectory)
                } catch (e: Throwable) {
                    Logger.error(e, strings[27])
                }
                errorResult(strings[22] + oldAppDirectory + strings[6] + newAppDirectory)
            }

            Logger.info(strings[39] + newAppDirectory + strings[15] + oldAppDirectory)
            try {
                // The copy has already succeeded, so failing to delete the source is logged and
                // the method still returns true.
                removeDirectoryRecursive(oldAppDirectory)
            } catch (e: Throwable) {
                Logger.error(e, strings[10])
            }
            return true
        }
        Logger.info(strings[28] + newAppDirectory)
        return true
    }

    private suspend fun abortMoveLocalItems(settingsManager: SettingsManagerImpl) {
        // The setting is rolled back to the root still held in applicationsDirectory, which undoes
        // the user's change in the stored settings.
        settingsManager.settings.update {
            it.setApplicationInstallDirectory(applicationsDirectory.absolutePath)
        }
        settingsManager.modalActionFinished()
    }


    companion object {
        /**
         * The table is built once, when the companion object is initialized, and indexed by
         * position everywhere else.
         */
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from the encoded chunks.
        private fun decodeStrings(): Array<String> {
            // This holds room for 46 entries, filled in order by index.
            val decoded = arrayOfNulls<String>(46)
            var index = 0
            // The first block is read as chunks. The first chunk is 66 characters long. Each later
            // chunk is preceded by one character whose code gives that chunk's length.
            var data = "\u0010@xo:G\\+Hdo9[V;\u000F\u007F?>JV~[co2FE;\u000Fx':\u0009G1@`<e\u0009HnR,!:LW;K o\$\u0018N~Nz.6ER<Ci\u0001G\u0001G#\u001F\u000Fh*+LP*Jho+F\\2\u000Fo.1G\\*\u000Fn*\u007F[V8]i<7LW\u0001D&\u000AGio1LD~[c 3Z\u0013:F~*<]\\,V,.3[V?Kuo:QZ-[\u007F\u0004~[co\u0004?_|<\u0001G\u0001G(\u001D@y#;\u0009]1[,=:D\\(J,;7L\u00131Cho+F\\2\\,+6[V=[c=&\u0004~[co\u000F\u001D@y#;\u0009]1[,,0YJ~\u0001G\u0001G\u000Br\u000F~*2FE7Ako\u0001G#\u000AGio+HA9Jxo;@A;Lx -P\u0013?C~*>MJ~Jt&,]@\u0017\u0013@z&1N\u0013*Gio+F\\2\\,;0\u0009HnR\u0014\u000AGio+F\\2\\,8:[V~Bc9:M\u0001G\u0004?_|<\u000F\u001D@y#;\u0009]1[,,0YJ~"
            var dataLength = data.length
            var chunkLength = 66
            var offset = -1
            outer@ while (true) {
                // Chunks from the first block use key 7. The offset++ skips the length character
                // just read.
                var key = 7
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var phase = -1
                while (true) {
                    val value = xorChars(key, toChars(chunk))
                    // Phase stays -1 while the first block is being read, and becomes 0 once the
                    // second block starts.
                    if (phase == 0) {
                        decoded[index++] = value
                        offset += chunkLength
                        if (offset < dataLength) {
                            chunkLength = data[offset].code
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            return decoded as Array<String>
                        }
                    } else {
                        decoded[index++] = value
                        offset += chunkLength
                        if (offset < dataLength) {
                            chunkLength = data[offset].code
                            continue@outer
                        }
                        // When the first block is used up, reading switches to this second block,
                        // starting at its first character with a chunk length of one.
                        data = "I\u0018\u0013Nw-5\u0007S?U\",>QXpUj\$qSR?Mq\u0001I\u0014pOg\$5BY|\u0001c70NQ1Cn\$k\u0007!\u0013Nw-5\u0007S?U\"34JR&D\"59B\u001D @p58FQpBm1(\u0013\u001DNt\$5\u0007I8D\"5>HQ#\u0001v.q\u0001I\u0018\u0011Qr-8D\\\$Hm/\"\u0007Y9Sg\"%HO)\u001B\"\u000F\u0013Nw-5\u0007S?U\",>QXp\u0019\u001DNt(?@\u001D\$Iga%HR<R\"'0NQ5E8a\$\u001ENva4IR%Fja\"W\\3D\"5>\u0007P?Wga%OXpUm.=T\u0007p\u0001I<\u0004Iga>KYpUm.=T\u001D4Hp\$2SR\"X\"%>BNpOm5qBE9RvmqDO5@v(?@\u001D\$Iga?BJpNl\$\u0001I\u000F\u0013Nr88IZpHl2%B\\4\u0004pUma\u000A\u0013Nr(4C\u001D\$N\"\u000D%Oi/>PSpDp3>U\u0001I\u0001I\u0001I\u0016\u001DNt(?@\u001D\$Iga%HR<R\"'#HPp\u0001I"
                        dataLength = data.length
                        chunkLength = 1
                        offset = -1
                    }
                    // All chunks of the second block use key 9.
                    key = 9
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    phase = 0
                }
            }
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // A one-character chunk gets an extra XOR with 0x34 before the positional mask is
            // applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        private fun xorChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters. For example, position 8 gives 8 % 7 =
                // 1, so mask 40, and with key 7 the applied value is 7 xor 40 = 47.
                val mask = when (i % 7) {
                    0 -> 89
                    1 -> 40
                    2 -> 11
                    3 -> 72
                    4 -> 88
                    5 -> 46
                    else -> 52
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal table entries share one String instance.
            return String(chars).intern()
        }
    }

}
