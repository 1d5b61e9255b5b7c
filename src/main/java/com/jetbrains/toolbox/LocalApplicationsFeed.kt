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
    private var applicationsDirectory: File

    init {
        val installDir = settingsManager.settings.value.applicationInstallDirectory
        val applicationsDir = File(installDir)
        Logger.info(strings[30] + applicationsDir + strings[4])
        val applicationsFeedDir = File(applicationsDir, strings[7])
        if (!applicationsFeedDir.exists()) {
            applicationsFeedDir.mkdirs()
        }
        applicationsDirectory = applicationsDir
    }

    fun getChannelDir(applicationType: String, channelId: String): File {
        return File(applicationsDirectory, strings[7]).div(applicationType).div(channelId)
    }

    fun getInstallDir(channelId: String, item: RemoteFeedItem): File {
        return File(getChannelDir(item.applicationType, channelId), item.build)
    }

    fun fetchLocalItems(locals: LocalApplications): List<LocalFeedItem> {
        return LocalApplicationsFeedLoader(applicationsDirectory).start(locals)
    }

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

        val newApplicationsDirectory = File(settingsContainer.value.applicationInstallDirectory)

        if (applicationsDirectory == newApplicationsDirectory) {
            return
        }

        settingsManager.modalActionProgress(
            i18n.tr(
                strings[18],
                newApplicationsDirectory
            )
        )

        val oldApplicationDir = getApplicationsDir()
        val newApplicationDir = newApplicationsDirectory.div(strings[7])
        val usableSpace = newApplicationDir.usableSpace
        val newDirUsableSpace = if (usableSpace > 0L) usableSpace else newApplicationDir.freeSpace
        val currentDirSize = if (newDirUsableSpace > 0) getDirectoryInfo(oldApplicationDir).size else 0
        if (newDirUsableSpace <= 0 || currentDirSize <= newDirUsableSpace) {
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
                    abortMoveLocalItems(settingsManager)
                    return
                }
            }

            applicationsDirectory = newApplicationsDirectory
            locals.updateLocalFeed()
            settingsManager.modalActionFinished()
            notifications.showInfoMessage(i18n.tr(strings[19]))
        } else {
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

    private fun moveLocalItems(
        oldAppDirectory: File,
        newAppDirectory: File
    ): Boolean {
        Logger.info(strings[44] + oldAppDirectory + strings[11] + newAppDirectory)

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
                copyRecursively(oldAppDirectory, newAppDirectory)
            } catch (e: Throwable) {
                Logger.error(e, strings[12] + oldAppDirectory + strings[6] + newAppDirectory)
                try {
                    removeDirectoryRecursive(newAppDirectory)
                } catch (e: Throwable) {
                    Logger.error(e, strings[27])
                }
                errorResult(strings[22] + oldAppDirectory + strings[6] + newAppDirectory)
            }

            Logger.info(strings[39] + newAppDirectory + strings[15] + oldAppDirectory)
            try {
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
        settingsManager.settings.update {
            it.setApplicationInstallDirectory(applicationsDirectory.absolutePath)
        }
        settingsManager.modalActionFinished()
    }


    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from the encoded chunks.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(46)
            var index = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 'D'.code
            var offset = -1
            outer@ while (true) {
                var key = 7
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var phase = -1
                while (true) {
                    val value = xorChars(key, toChars(chunk))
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
                        data = ""
                        dataLength = "".length
                        chunkLength = '\u001b'.code
                        offset = -1
                    }
                    key = 9
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    phase = 0
                }
            }
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        private fun xorChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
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
            return String(chars).intern()
        }
    }

}
