/*
 * Keeps settings for each application channel in a map cached in memory. The first request for a
 * channel reads its settings file, and settings are written back only when their serialized text
 * changes. One mutex guards the map for loading, saving and uninstall cleanup, so these suspend
 * calls never overlap. A save that writes new content also emits on a shared flow, which
 * subscribers see conflated. Log messages and the file name come from a string table that the
 * companion fills once.
 */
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
        // If the lambda returns null after an exception, computeIfAbsent stores no mapping, so the
        // next load for that channel reads the file again.
        mySettings.computeIfAbsent(channel.toApplicationIdAndChannel()) {
            try {
                val settingsFile = getSettingsFile(channel)
                if (settingsFile.exists()) {
                    SelfSettings.parser.decodeFromString<ChannelSettings>(settingsFile.readText())
                } else {
                    // A missing file is not an error: default settings built from the channel's
                    // application type are cached instead.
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

        // Detected channels never get a settings file written, and the cache is left untouched for
        // them too.
        if (item.isDetected()) {
            Logger.error(STRINGS[12])
            return
        }

        val settingsFile = getSettingsFile(item)
        // When no file exists, a table entry serves as the previous content for the comparison and
        // the log line below.
        val prevContent = if (settingsFile.exists()) settingsFile.readText() else STRINGS[15]
        val newContent = SelfSettings.diskWriter.encodeToString(settings)

        // Serialized text equal to the file skips the cache update, the write and the emit, so
        // saving unchanged settings causes no notification.
        if (prevContent == newContent) {
            return
        }

        // The cache is updated before the write, so if writeText throws, the cache holds the new
        // settings while the file keeps the old text and nothing is emitted.
        mySettings[item.toApplicationIdAndChannel()] = settings

        try {
            settingsFile.writeText(newContent)
            Logger.info(STRINGS[7] + settingsFile.canonicalPath)
            Logger.info(STRINGS[13] + prevContent + STRINGS[2] + newContent + STRINGS[9])
            // The emit runs while the mutex is still held.
            myChannelSettingsUpdated.emit(Unit)
        } catch (t: Throwable) {
            Logger.error(t, STRINGS[6])
        }
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        mySettingsLock.withLock {
            // Removing the entry makes a later load read from disk again rather than reuse stale
            // settings.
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
            // Decodes two packed strings into 16 entries. In each string, character 0 is a
            // one-character entry and the next character gives the length of the entry after it,
            // and so on. For example, pos 0 is decoded, then packed[1].code becomes chunkLength
            // and the chunk starts at pos 2.
            val table = Array(16) { "" }
            var index = 0
            var packed = "y\u0001y\u0004L\u007FjD\u001B\"d%\u0007\u000A\u0019\u000A\u0002niD\u0011\u001D\u0010\u0018bk\u0003\u0011X\u0010\u0003+v\u0005\u0014\u001D%/dp\u0008\u0006X\u000A\u0003\u007F%\u0008\u000D\u0019\u0000L\u007Fm\u0001B\u001B\u000C\u000Dek\u0001\u000EX\u0017\u0009\u007Fq\u000D\u000C\u001F\u0017V+\u0001y#/dp\u0008\u0006X\u000A\u0003\u007F%\u0017\u0003\u000E\u0001L\u007Fm\u0001B\u001B\u000C\u000Dek\u0001\u000EX\u0017\u0009\u007Fq\u000D\u000C\u001F\u0017\u001E?js\u0001\u0006X\u0010\u0004n%\u0007\u000A\u0019\u000A\u0002niD\u0011\u001D\u0010\u0018bk\u0003\u0011X\u0010\u0003+"
            var length = packed.length
            var chunkLength = 1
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
                        // When the first string runs out, the walk restarts on this second string.
                        // From here on the inner loop alone runs with key 43 until the end, then
                        // breaks out.
                        packed = "\u000E\u0001\u000D\u0001\u000E\u000E5\u000F\u0017gaf}|\u000F\\yf`}-O\u0014\u00173fjgo\u0015\u001Ctf/|}\\\u00133qjg~\u001F\u0006vq/gt\u0013\u001E3t}v;\u0012\u001Dg5|rm\u0019\u0016\u001EX\u0014\u0013}{j\u007F;\u000F\u0017gaf}|\u000FRp}n}|\u0019\u00163s}|v\\\u0010X\u0014\u0013}{j\u007F;\u000F\u0017gaf}|\u000F\u00063\u0012\u001D}p&"
                        length = packed.length
                        chunkLength = 1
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
            // Only one-character chunks get this extra XOR before the common decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every seven positions. Each character is XORed with the key
                // XORed with its mask, so at index 8 the mask is 87 (8 % 7 = 1).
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
            // The decoded entries are interned.
            return String(chars).intern()
        }
    }
}
