package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import org.tinylog.kotlin.Logger
import java.io.File

class OSIntegrationManagerMac(
    commandLine: CommandLine,
    logFile: File,
) : OSIntegrationManagerImpl(commandLine, logFile) {

    override fun install(installTarget: String) {

        val application = StandardPaths.getApplicationDir()

        var isCapable = true
        // Check that the target directory is writable before replacing the installation
        val tmpDir = File(installTarget)
        val tmpSample = tmpDir.div(STRINGS[21])
        try {
            tmpSample.writeText(STRINGS[10])
        } catch (t: Throwable) {
            Logger.error("${STRINGS[14]}$tmpSample")
            isCapable = false
        }
        tmpSample.delete()

        Logger.debug("${STRINGS[49]}$application${STRINGS[16]}$installTarget")

        if (isCapable) {
            try {
                Logger.info("${STRINGS[3]}$installTarget")
                Processes.executeProcessAndWait(
                    File(STRINGS[6]),
                    listOf(STRINGS[36], installTarget)
                )
            } catch (th: Throwable) {
                Logger.error("${STRINGS[41]}$installTarget ${th.message}")
                errorResult("")
            }

            try {
                Logger.info("${STRINGS[25]}${application.absolutePath}${STRINGS[43]}$installTarget")
                Processes.executeProcessAndWait(
                    File(STRINGS[67]),
                    listOf(
                        STRINGS[24],
                        application.absolutePath,
                        installTarget
                    )
                )
            } catch (th: Throwable) {
                Logger.error("${STRINGS[56]}$application${STRINGS[43]}$installTarget${th.message}")
                errorResult("")
            }

            try {
                Processes.executeProcessAndWait(
                    File(STRINGS[68]),
                    listOf(
                        STRINGS[69],
                        STRINGS[26],
                        installTarget
                    )
                )
            } catch (th: Throwable) {
                // error is not critical, just log the message
                Logger.warn("${STRINGS[11]}$installTarget${STRINGS[66]}${th.message}")
            }

            try {
                val unpackedScript = File(installTarget).div(STRINGS[1])
                if (unpackedScript.exists()) {
                    unpackedScript.delete()
                }
            } catch (th: Throwable) {
                Logger.debug(th)
            }
        }

        try {
            val installationManager = StandardPaths.findExecutable(STRINGS[17])
                ?: File(STRINGS[44])

            Processes.forkProcessNoWait(
                installationManager,
                listOf(installTarget)
            )
        } catch (t: Throwable) {
            Logger.error("${STRINGS[4]}${t.message}")
        }

        val startupArgs =
            mutableListOf(if (isCapable) STRINGS[22] else STRINGS[50], STRINGS[48], OS.getPID().toString())

        if (commandLine.isMinimize) {
            startupArgs.add(STRINGS[30])
        }

        if (commandLine.isDebug) {
            startupArgs.add(STRINGS[18])
        }

        try {
            Processes.forkProcessNoWait(
                tmpDir.div(STRINGS[19]).div(STRINGS[31]).div(STRINGS[57]),
                startupArgs
            )
        } catch (t: Throwable) {
            Logger.error(STRINGS[20])
            errorResult("")
        }

        if (!isCapable) {
            errorResult("${STRINGS[52]}$installTarget")
        }
    }

    override fun uninstall() {
        ensureAutorun(false)
    }

    override fun ensureOSIntegration(runOnStartup: Boolean) {
        if (Build.isSNAPSHOT || commandLine.isDebug) return
        ensureAutorun(runOnStartup)
    }

    override fun ensureAutorun(enabled: Boolean) {
        val guard = ApplicationManagerImpl.flowGuard()
        if (Build.isSNAPSHOT) return

        val home = StandardPaths.getHome()

        val launchAgents = home.div(STRINGS[38]).div(STRINGS[0])
        val plistFile = launchAgents.div(STRINGS[28])

        if (enabled) {
            launchAgents.mkdirs()

            Logger.info("${STRINGS[13]}$plistFile")
            val application = StandardPaths.getApplicationFile()

            val stdOutLog = logsDirectory.div(STRINGS[40])
            val stdErrLog = logsDirectory.div(STRINGS[23])

            plistFile.writeText(
                "${STRINGS[39]}$application${STRINGS[45]}$stdOutLog${STRINGS[51]}$stdErrLog${STRINGS[53]}"
            )
            // Without a guard the written config is kept
            if (guard == null) return
        }
        Logger.info("${STRINGS[27]}$plistFile")
        plistFile.delete()
    }

    override fun openFile(filename: String) {
        runOsaScript("${STRINGS[2]}$filename")
    }

    override fun editFile(filename: String) {
        tryRunSystemExecutable(STRINGS[47], STRINGS[46], filename)
    }

    override fun openUrl(url: String) {
        val result = tryRunSystemExecutable(STRINGS[42], url)
        if (result) return

        Logger.info("${STRINGS[29]}$url${STRINGS[59]}")
        super.openUrl(url)
    }

    fun getFileManagerName(): String {
        return STRINGS[54]
    }

    override fun createActivationHandler(
        channelSettings: ChannelSettingsManagerBase,
        settingsManager: SettingsManager,
    ): OSLinks {
        val socket = StandardPaths.getHome().div(STRINGS[15]).div(STRINGS[9])
        return OSLinksMacApp(socket, channelSettings, settingsManager)
    }

    fun openSystemProxySettings() {
        runOsaScript(STRINGS[63])
    }

    override fun openEventLog(eventLogPath: String) {
        val args = listOf(STRINGS[32], eventLogPath)
        try {
            val executable = StandardPaths.findExecutable(STRINGS[47])!!
            Processes.forkProcessNoWait(executable, args)
        } catch (t: Throwable) {
            Logger.error("${STRINGS[70]}$eventLogPath${STRINGS[33]}")
            openPath(eventLogPath)
        }
    }

    override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String> {
        val oldPaths = getOldPaths(patterns + (StandardPaths.getConfigLocationFile().getAbsolutePath() + File.separator + config.getDirectory()))
        val guard = ApplicationManagerImpl.flowGuard()
        val result = ArrayList<String>(if (oldPaths is Collection<*>) oldPaths.size else 10)
        for (pair in oldPaths) {
            result.add(pair.second.div(STRINGS[61]).div(config.getRecentProjectsFilename()).absolutePath)
            if (guard != null) break
        }
        return result
    }

    private fun runOsaScript(script: String) {
        Processes.forkProcessNoWait(File(STRINGS[37]), listOf(STRINGS[8], script))
    }

    companion object {
        // String table decoded on class load
        private val STRINGS: Array<String>

        init {
            val table = arrayOfNulls<String>(71)
            var count = 0
            count = decodeBlob("", 12, 2, table, count)
            decodeBlob("", 3, 109, table, count)
            @Suppress("UNCHECKED_CAST")
            STRINGS = table as Array<String>
        }

        // Splits a blob into length-prefixed chunks and decodes each into the table
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(key, unmask(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= blob.length) return count
                chunkLength = blob[pos].code
            }
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 102
                    1 -> 21
                    2 -> 74
                    3 -> 54
                    4 -> 18
                    5 -> 106
                    else -> 64
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
