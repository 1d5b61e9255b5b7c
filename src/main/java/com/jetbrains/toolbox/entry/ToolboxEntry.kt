package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.cleanupLogsFolder
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

object ToolboxEntry {

    private val strings = buildStrings()

    @JvmStatic
    fun startToolbox(args: Array<String>): AppNativeApi? {
        try {
            val commandLineArguments = CommandLine(args)

            Configuration.set(
                strings[12],
                strings[1]
            )
            Configuration.set(
                strings[37],
                if (commandLineArguments.isDebug) strings[24] else strings[42]
            )
            Configuration.set(strings[4], strings[31])
            Configuration.set(strings[14], System.getProperty(strings[11]) + strings[8])
            Configuration.set(strings[2], (logsDirectory / strings[28]).absolutePath)
            Configuration.set(strings[20], strings[22])
            Configuration.set(strings[19], strings[39])
            Thread.setDefaultUncaughtExceptionHandler { _, error -> Logger.error(error) }

            if (commandLineArguments.isDebug) {
                Configuration.set(strings[17], strings[35])
                Configuration.set(
                    strings[7], (if (Build.isSNAPSHOT)
                        strings[41]
                    else
                        System.getProperty(strings[34]) + strings[3]) + strings[30]
                )
                Configuration.set(strings[9], strings[25])
            }

            Logger.info(strings[36])
            Logger.info(Build.applicationFullNameVersionBuildDate + strings[15])
            Logger.info(
                strings[21] + System.getProperty(strings[29])
                + strings[10] + try {
                    System.getProperty(strings[33])
                } catch (ex: Throwable) {
                    ""
                }
            )
            Logger.info(strings[16] + OS.applicationExecutable.absolutePath)
            Logger.info(strings[5])

            val sensitiveValuesRegex = Regex(strings[6], RegexOption.IGNORE_CASE)
            try {
                System.getenv().toSortedMap()
                    .forEach { (key, value) ->
                        if (key.contains(sensitiveValuesRegex)) {
                            Logger.info(strings[0] + key + strings[23])
                        } else {
                            Logger.info("$key${strings[26]}$value")
                        }
                    }
            } catch (e: Throwable) {
                Logger.error(e)
            }

            Logger.info(strings[18])

            GlobalScope.launch {
                cleanupLogsFolder(logsDirectory)
            }

            val services = try {
                createToolboxServices(commandLineArguments)
            } catch (err: Throwable) {
                Logger.error(err, strings[27] + err.message)
                return null
            }
            Logger.info(strings[40])
            return services
        } catch (t: Throwable) {
            t.printStackTrace()
            return null
        }
    }

    // Decodes the string table from two encoded blocks of length-prefixed chunks.
    private fun buildStrings(): Array<String> {
        val result = arrayOfNulls<String>(43)
        var count = 0
        var data = ""
        var dataLength = data.length
        var chunkLength = 12
        var key = 108
        var index = -1
        var secondBlock = false
        while (true) {
            index++
            result[count++] = decode(key, data.substring(index, index + chunkLength))
            index += chunkLength
            if (index < dataLength) {
                chunkLength = data[index].code
                continue
            }
            if (secondBlock) break
            data = ""
            dataLength = data.length
            chunkLength = 19
            key = 54
            index = -1
            secondBlock = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 9).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 29
                1 -> 32
                2 -> 125
                3 -> 13
                4 -> 40
                5 -> 3
                else -> 9
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
