/*
 * Starts the application by parsing the command line, configuring tinylog, writing a startup
 * banner and the environment to the log, and then creating the services object that it returns.
 * Every configuration key, value and log message comes by index from a string table that is built
 * once when the object is initialized. `buildStrings` walks two encoded blocks, and `decode` turns
 * each chunk into one table entry. Any failure during startup yields null instead of an exception.
 */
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

    /**
     * Filled in during object initialization, before `startToolbox` can run. Indices 0 through 42
     * are valid.
     */
    private val strings = buildStrings()

    /** A guard that the copy loop of [FileWithBackupWriter] checks; it has nothing to hold. */
    @JvmStatic
    fun flowFlags(): Any? = null

    /**
     * A null result means startup failed. Failures in service creation are logged, and any other
     * Throwable is printed to stderr.
     */
    @JvmStatic
    fun startToolbox(args: Array<String>): AppNativeApi? {
        try {
            val commandLine = CommandLine(args)

            // All `Configuration.set` calls, including those in the debug branch, come before the
            // first Logger call. tinylog rejects configuration changes once logging has started.
            Configuration.set(
                strings[12],
                strings[1]
            )
            Configuration.set(
                strings[37],
                if (commandLine.isDebug) strings[24] else strings[42]
            )
            Configuration.set(strings[4], strings[31])
            Configuration.set(strings[14], System.getProperty(strings[11]) + strings[8])
            Configuration.set(strings[2], (logsDirectory / strings[28]).absolutePath)
            Configuration.set(strings[20], strings[22])
            Configuration.set(strings[19], strings[39])
            // the writers stay open until the quit's last lines are written (see createToolboxServices)
            Configuration.set("autoshutdown", "false")
            // Sends uncaught exceptions from any thread to the log instead of the default stderr
            // output.
            Thread.setDefaultUncaughtExceptionHandler { _, error -> Logger.error(error) }

            // Debug mode adds three more configuration entries. The value of the second one
            // depends on whether this is a snapshot build.
            if (commandLine.isDebug) {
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
                    // Wrapped so that a failing property read logs an empty string instead of
                    // aborting startup.
                    System.getProperty(strings[33])
                } catch (ex: Throwable) {
                    ""
                }
            )
            Logger.info(strings[16] + OS.applicationExecutable.absolutePath)
            Logger.info(strings[5])

            // Only keys are matched, case-insensitively. For a matching key, the log line omits
            // its value.
            val sensitiveValuesRegex = Regex(strings[6], RegexOption.IGNORE_CASE)
            try {
                // Sorting by key keeps the log output in a stable order. A failure while reading
                // the environment is logged, and startup continues.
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

            // Fire-and-forget: cleanup is not awaited, so it may run at the same time as service
            // creation.
            GlobalScope.launch {
                cleanupLogsFolder(logsDirectory)
            }

            val services = try {
                createToolboxServices(commandLine)
            } catch (err: Throwable) {
                Logger.error(err, strings[27] + err.message)
                return null
            }
            Logger.info(strings[40])
            return services
        } catch (t: Throwable) {
            // Printed directly, because logging may not have been configured when this failure
            // happened.
            t.printStackTrace()
            return null
        }
    }

    // Decodes the string table from two encoded blocks of length-prefixed chunks.
    private fun buildStrings(): Array<String> {
        // The size must equal the total number of chunks in both blocks, because `count` advances
        // once per chunk.
        val result = arrayOfNulls<String>(43)
        var count = 0
        // The first chunk's length comes from `chunkLength`. Every later chunk is preceded by one
        // character whose code is its length. With length 9, the first chunk is characters 0 to 8,
        // index 9 holds the next length, and the `index++` at the top of the loop steps past it.
        var data = "*\$x\u0005 \u000A\u000B,l\u0010\u0017%}\u0004d\u0018\u000C\u0005\$1\u0003%\u000C\u000E\u0004<\u000B\u0006>x\u0015!\u001DK\u0017%}\u0004\u0001W\u000B\u0006>x\u0015!\u001DK\u0002%k\u0004\u000C4\"g\u00086\u0000\u000B\u001C)\u007F\u0015~7\u0005#z\u0004*\u0013\u0016\u0014/c\u00040\u0013\u0015\u0010?b\u0016+\u001D\u0001\u000D<p\u00127\u0018\u0001\u000D't\u00188\u000E\u0010\u0005\$m\u0002+\u0000\u000E\u0018)m\u00026\u000A\u0001\u0014\"e\u0008%\u0003\u000C\u0006>x\u0015!\u001DW_*x\u000D!J\u000A(p\u0015!UE\u00085h\u0018i\"(\\(uA\u000C'_\u001C!+\u00127A6\"\u001FlA\u001F\u0014\u0011\u0019>t\u0000 \u00128Q7}\u00042\u000A\u0009\u000Clj\u0002(\u000E\u0016\u0002a\u007F\u0000)\u000A\u0018Klj\u000C!\u001C\u0016\u0010+t\u001C\u000E\u0006>x\u0015!\u001DW_*~\u0013)\u000E\u0011\u0006]l^2~O\u000E\u001D%\u007F\u0004j\u001C\u0000\u0001-c\u00000\u0000\u0017\u0006\u0006>x\u0015!\u001D\u0001U\u000D\u0006>x\u0015!\u001DK\u0017#c\u000C%\u001B\u000CQ%bA7\u001B\u0004\u00038x\u000F#\u000C44t\u00021\u001B\u0004\u0013 t[d\u0007\u0006>x\u0015!\u001DW\u00124\"uA+\u0009E\u0014\"g\u00086\u0000\u000B\u001C)\u007F\u0015\u000D\u0006>x\u0015!\u001DK\u0010<a\u0004*\u000B\u000E\u0006>x\u0015!\u001DK\u0012\$p\u00137\u000A\u0011\u0006;-g\u0000~O"
        var dataLength = data.length
        var chunkLength = 9
        var key = 108
        var index = -1
        var secondBlock = false
        while (true) {
            index++
            result[count++] = decode(key, data.substring(index, index + chunkLength))
            index += chunkLength
            // Reaching the end of the data finishes the current block.
            if (index < dataLength) {
                chunkLength = data[index].code
                continue
            }
            if (secondBlock) break
            // The second block has its own initial chunk length and key.
            data = "~B\u000D\u0016&\u0004\u0016<a\u0011\u0005Os)NyEPr*O{\u000F\u001Fc^qVs\u000FLX8\u0018hMH\u001FPz.M{YB\u000BM0OvGZJr6f>N\\Gw8Hc\u001BDFs?SqQB\u0003?q\u001BeXZXe*\\{H\u0001\u001F\u001Bmw\"W{Q\u001F_ykXlP^_skH{GIBu.H\$\u0015\u000B_y\$W|ZG\u0005z\$\\\u000CAw=Z0CZYe\"Tp\u0011_y\$W|ZG\u0006r.YkR\u0011Gy,\u0004\u001A&&Y\u0001\u000F\u0007DeeU\u007FXZ\u000EAw=Z0\\P\u0005b&Kz\\M\u0004M\u007F'^\u0008xb*Ij\\QL\u0005Gs=^r\u0001\u000F\u0004_d>^\u0010xs9MwVZX6(I{TKNr\u0007_w9\\{A\u0010\u0004Bx-T"
            dataLength = data.length
            chunkLength = 5
            key = 54
            index = -1
            secondBlock = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    /**
     * Each character is XORed with `key xor mask`, where the mask cycles through seven values by
     * position. For example, position 8 gives 8 % 7 = 1, so the mask is 32, and with key 108 the
     * character is XORed with 76.
     */
    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        // A one-character chunk first gets an extra XOR with 9. The text must not be empty, or
        // `chars[0]` fails.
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
        // Interning makes equal decoded entries share one pooled instance.
        return String(chars).intern()
    }
}
