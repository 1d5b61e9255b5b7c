package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateFilter
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.tinylog.kotlin.Logger

class ChannelSettingsManager : ApplicationHandler(), ChannelSettingsManagerBase {

    private val mySettingsLock = Mutex()
    private val mySettings = mutableMapOf<ApplicationIdAndChannel, ChannelSettings?>()
    private val myChannelSettingsUpdated = MutableSharedFlow<Unit>()

    val channelSettingsUpdated: Flow<Unit> = myChannelSettingsUpdated.asSharedFlow().conflate()

    override suspend fun loadChannelSettings(
      channel: LocalChannel
    ): ChannelSettings? = mySettingsLock.withLock {
        mySettings.computeIfAbsent(channel.toApplicationIdAndChannel()) {
            try {
                val settingsFile = getSettingsFile(channel)
                if (settingsFile.exists()) {
                    SelfSettings.parser.decodeFromString<ChannelSettings>(settingsFile.readText())
                } else {
                    ChannelSettings(UpdateFilter(channel.applicationType))
                }

            } catch (t: Throwable) {
                Logger.warn(STRINGS[4] + t.message)
                null
            }
        }
    }

    override suspend fun saveChannelSettings(
      item: LocalChannel,
      settings: ChannelSettings?
    ): Unit = mySettingsLock.withLock {
        if (settings == null) {
            Logger.error(STRINGS[3])
            return
        }

        if (item.isDetected()) {
            Logger.error(STRINGS[12])
            return
        }

        val settingsFile = getSettingsFile(item)
        val prevContent = if (settingsFile.exists()) settingsFile.readText() else STRINGS[15]
        val newContent = SelfSettings.diskWriter.encodeToString(settings)

        if (prevContent == newContent) {
            return
        }

        mySettings[item.toApplicationIdAndChannel()] = settings

        try {
            settingsFile.writeText(newContent)
            Logger.info(STRINGS[7] + settingsFile.canonicalPath)
            Logger.info(STRINGS[13] + prevContent + STRINGS[2] + newContent + STRINGS[9])
            myChannelSettingsUpdated.emit(Unit)
        } catch (t: Throwable) {
            Logger.error(t, STRINGS[6])
        }
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        mySettingsLock.withLock {
            mySettings.remove(item.channel.toApplicationIdAndChannel())
        }
    }

    private fun getSettingsFile(
      item: LocalChannel
    ) = File(item.channelDirectory, STRINGS[11])

    override val name: String
        get() = STRINGS[14]

    companion object {
        // Encoded string table, unpacked once when the class is loaded
        private val STRINGS: Array<String>

        init {
            val table = Array(16) { "" }
            var index = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 6
            var pos = -1
            outer@ while (true) {
                var key = 92
                pos++
                var chunk = packed.substring(pos, pos + chunkLength)
                var secondPart = false
                while (true) {
                    table[index++] = decode(key, prepare(chunk))
                    pos += chunkLength
                    if (pos < length) {
                        chunkLength = packed[pos].code
                        if (!secondPart) {
                            continue@outer
                        }
                    } else {
                        if (secondPart) {
                            break@outer
                        }
                        packed = ""
                        length = packed.length
                        chunkLength = 16
                        pos = -1
                    }
                    key = 43
                    pos++
                    chunk = packed.substring(pos, pos + chunkLength)
                    secondPart = true
                }
            }
            STRINGS = table
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 48
                    1 -> 87
                    2 -> 89
                    3 -> 56
                    4 -> 62
                    5 -> 36
                    else -> 56
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
