/*
 * Implements the macOS side of the OS integration manager: installing into a target directory,
 * toggling a per-user startup entry, and opening files, URLs and settings through external system
 * executables. Installation probes the target for writability, runs a fixed sequence of external
 * tools only when it is writable, then forks a helper and relaunches the installed binary. The
 * relaunch arguments record the writability, the current process ID and command-line flags.
 * Autorun and config lookups consult ApplicationManagerImpl.flowGuard(), and a non-null result
 * changes what they keep or return. All literal text comes from STRINGS, a table filled once in
 * the companion's init block by decodeBlob, unmask and decode.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import org.tinylog.kotlin.Logger
import java.io.File

class OSIntegrationManagerMac(
    commandLine: CommandLine,
    logFile: File,
) : OSIntegrationManagerImpl(commandLine, logFile) {

    /**
     * Steps run in a fixed order: probe, three external tools, leftover cleanup, helper launch,
     * relaunch, and last the non-writable error.
     */
    override fun install(installTarget: String) {

        val application = StandardPaths.getApplicationDir()

        // Starts true and is cleared only by a failed probe write; later steps and the relaunch
        // arguments branch on it.
        var isWritable = true
        // Check that the target directory is writable before replacing the installation
        val targetDir = File(installTarget)
        val probeFile = targetDir / STRINGS[21]
        try {
            probeFile.writeText(STRINGS[10])
        } catch (t: Throwable) {
            Logger.error("${STRINGS[14]}$probeFile")
            isWritable = false
        }
        // Runs whether or not the write succeeded, so a probe file written here is removed again.
        probeFile.delete()

        Logger.debug("${STRINGS[49]}$application${STRINGS[16]}$installTarget")

        if (isWritable) {
            try {
                Logger.info("${STRINGS[3]}$installTarget")
                // Each external step waits for its process to finish; a failure is logged and
                // reported through errorResult.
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
                // Removing this leftover file is best effort; any failure is logged at debug level
                // and does not affect the result.
                val unpackedScript = File(installTarget) / STRINGS[1]
                if (unpackedScript.exists()) {
                    unpackedScript.delete()
                }
            } catch (th: Throwable) {
                Logger.debug(th)
            }
        }

        try {
            // Falls back to a fixed path when lookup finds no executable; the helper is forked
            // without waiting, and a failure is only logged.
            val installationManager = StandardPaths.findExecutable(STRINGS[17])
                ?: File(STRINGS[44])

            Processes.forkProcessNoWait(
                installationManager,
                listOf(installTarget)
            )
        } catch (t: Throwable) {
            Logger.error("${STRINGS[4]}${t.message}")
        }

        // The first argument differs between the writable and non-writable paths, and the current
        // PID follows, so the relaunched process receives this process's ID.
        val startupArgs =
            mutableListOf(if (isWritable) STRINGS[22] else STRINGS[50], STRINGS[48], OS.getPID().toString())

        if (commandLine.isMinimize) {
            startupArgs.add(STRINGS[30])
        }

        if (commandLine.isDebug) {
            startupArgs.add(STRINGS[18])
        }

        try {
            // The executable path is built inside targetDir, the same directory the earlier steps
            // installed into.
            Processes.forkProcessNoWait(
                targetDir / STRINGS[19] / STRINGS[31] / STRINGS[57],
                startupArgs
            )
        } catch (t: Throwable) {
            Logger.error(STRINGS[20])
            errorResult("")
        }

        // Raised last, so a non-writable target still gets the helper launch and the relaunch
        // before the error.
        if (!isWritable) {
            errorResult("${STRINGS[52]}$installTarget")
        }
    }

    /**
     * Uninstalling only removes the startup entry; installed files are left in place.
     */
    override fun uninstall() {
        ensureAutorun(false)
    }

    override fun ensureOSIntegration(runOnStartup: Boolean) {
        // Snapshot builds and debug runs leave the startup entry untouched.
        if (Build.isSNAPSHOT || commandLine.isDebug) return
        ensureAutorun(runOnStartup)
    }

    override fun ensureAutorun(enabled: Boolean) {
        // Fetched before the snapshot check; a non-null guard makes the enabled branch fall
        // through to the deletion below.
        val guard = ApplicationManagerImpl.flowGuard()
        if (Build.isSNAPSHOT) return

        val home = StandardPaths.getHome()

        val launchAgents = home / STRINGS[38] / STRINGS[0]
        val plistFile = launchAgents / STRINGS[28]

        // Enabling creates the directory and writes the file, splicing the application path and
        // two log paths in logsDirectory between fixed text pieces.
        if (enabled) {
            launchAgents.mkdirs()

            Logger.info("${STRINGS[13]}$plistFile")
            val application = StandardPaths.getApplicationFile()

            val stdOutLog = logsDirectory / STRINGS[40]
            val stdErrLog = logsDirectory / STRINGS[23]

            plistFile.writeText(
                "${STRINGS[39]}$application${STRINGS[45]}$stdOutLog${STRINGS[51]}$stdErrLog${STRINGS[53]}"
            )
            // Without a guard the written config is kept
            if (guard == null) return
        }
        // Reached when disabling, or when enabling with a non-null guard; in that case the file
        // just written is removed again.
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
        // tryRunSystemExecutable returns a Boolean, and the inherited openUrl is used only when it
        // reports false.
        if (tryRunSystemExecutable(STRINGS[42], url)) return

        Logger.info("${STRINGS[29]}$url${STRINGS[59]}")
        super.openUrl(url)
    }

    override val fileManagerName: String
        get() = STRINGS[54]

    override fun createActivationHandler(
        channelSettings: ChannelSettingsManagerBase,
        settingsManager: SettingsManager,
    ): OSLinks {
        // The links directory lives under the user's home and is handed to OSLinksMacApp together
        // with both settings managers.
        val linksDir = StandardPaths.getHome() / STRINGS[15] / STRINGS[9]
        return OSLinksMacApp(linksDir, channelSettings, settingsManager)
    }

    override fun openSystemProxySettings() {
        runOsaScript(STRINGS[63])
    }

    override fun openEventLog(eventLogPath: String) {
        val args = listOf(STRINGS[32], eventLogPath)
        try {
            // If the executable lookup returns null, !! throws, and the catch falls back to
            // openPath for the same path.
            val executable = StandardPaths.findExecutable(STRINGS[47])!!
            Processes.forkProcessNoWait(executable, args)
        } catch (t: Throwable) {
            Logger.error("${STRINGS[70]}$eventLogPath${STRINGS[33]}")
            openPath(eventLogPath)
        }
    }

    override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String> {
        // The current config location joined with config.directory is appended to the caller's
        // patterns before lookup.
        val oldPaths = getOldPaths(patterns + (StandardPaths.getConfigLocationFile().absolutePath + File.separator + config.directory))
        val guard = ApplicationManagerImpl.flowGuard()
        val result = ArrayList<String>(oldPaths.size)
        for (pair in oldPaths) {
            // Uses only the second element of each pair and appends a fixed subdirectory plus
            // config.recentProjectsFilename.
            result.add((pair.second / STRINGS[61] / config.recentProjectsFilename).absolutePath)
            // With a non-null guard the loop stops after the first entry, so at most one path is
            // returned; with no old paths the list is empty.
            if (guard != null) break
        }
        return result
    }

    private fun runOsaScript(script: String) {
        // Forked without waiting, so callers such as openFile never see the script's exit status.
        Processes.forkProcessNoWait(File(STRINGS[37]), listOf(STRINGS[8], script))
    }

    companion object {
        // String table decoded on class load
        private val STRINGS: Array<String>

        init {
            // Sized for 71 entries; the two decodeBlob calls fill it in sequence, and the second
            // starts at the count the first returns.
            val table = arrayOfNulls<String>(71)
            var count = 0
            count = decodeBlob("(v=Zs\u0000\u0003\u0003r&@c\u000BJ~&Gd\u0009.\u00089;\\-\u0010r\$X0\u00092\u0014{!Wq\u001C+\u000Byh\u0016V\u0001,\u0000r:\u00160\u001C-Dx8Q~H\u0012+D\u0001l0\u000E+\u0008rh!6r%[f\u0001,\u00037<\\uH-\u0008sh]~\u001B6\u0005{\$Ud\u0001-\u000A7)@0\$'v&Z\u007F\u001Cb\u0017c)FdH6\u000Crh]~\u001B6\u0005{\$QtH2\u0016x/Fq\u0005xD\u0001\u0009\u0007Ku!Z?\u001A/\u0001\u0009\u0002Ir\u0010-S\u000D\u0014]\u0009,\u0005p-F0)2\u0014d\u0004\u0010r;@\u001F'v&Z\u007F\u001Cb\u0007{-UbH6\u000CrhEe\u00090\u0005y<]~\u000Db\u000Bqh\u0001\u0009\u001C3e!@y\u0006%Dc Q0\u00097\u0010x;@q\u001A6Dr&@b\u0011b\u0012'v&Z\u007F\u001Cb\u0013e!@uH+\u000Ac'\u0014\u000C%g8Xy\u000B#\u0010~'Zc\u0004Dc'\u0014\u000A\u0008d:Qw\u00011\u0010r:\u0007I:,Qr\u001D%\u0008'x&@u\u00066\u0017\"'v&Z\u007F\u001Cb\u0017c)FdH6\u000Crh]~\u001B6\u0005{\$QtH2\u0016x/Fq\u0005\u000BJ`:]d\u000Do\u0010r;@\u0012I:=Dt\u00096\u0001:;As\u000B'\u0001s-P\u0011\u0005b<[c\u001C#\u0016ceQb\u001Al\u0008x/\u0002IE\u0008'x8My\u0006%D\u0014\u0007x%\u001Aq\u00182\u0008rfEe\u00090\u0005y<]~\u000D\u001D6r%[f\u0001,\u00037<\\uH#\u0011c'Gd\u00090\u00107-Zd\u001A;D\u001B\u000Ds-\u0019}\u0009,\u0005p-F>\u00097\u0010x;@q\u001A6Jg\$]c\u001C\u000C'v&Z\u007F\u001Cb\u000Bg-Z0\u000AI:%]~\u0001/\u000Dm-\u0005)v+{C\u0002Ir\u001ED`!@xH-\u0014r&\u000F0\u00072\u0001y!ZwH+\u0010dhR\u007F\u0004&\u0001e\u0001\u0009\u0001\u0009\u0003Ie.\u0012Kb;F?\u000A+\u000A8'Gq\u001B!\u0016~8@\u0007(~*Fq\u001A;\u00A1X(0Y|H4\u0001e;]\u007F\u0006\u007FF&f\u00042H'\u000At'Py\u0006%Y5\u001D`VEzF(v\u0008`\u0004+\u0017chBu\u001A1\u000Dx&\u00092YlT5v\u0008t\u0001!\u0010)t_u\u0011|(v*Q|Tm\u000Fr1\u000A,\u001B6\u0016~&S.\u0001&\u0001:%U~\u0009%\u0001efUe\u001C-\u0017c)FdTm\u0017c:]~\u000F|X|-M.80\u000Bp:U})0\u0003b%Q~\u001C1X8#QiV~\u0005e:UiV~\u0017c:]~\u000F|\u0011\u0005b<[c\u001C#\u0016ce[e\u001Cl\u0008x/&'v&Z\u007F\u001Cb\u0016r%[f\u000Db\u0010\u007F-\u0014\u007F\u0004&D~&Gd\u0009.\u0008v<]\u007F\u0006b\u0005ch\u0004\u000Bg-Z\u0004Dc'\u0014hKD1Gd\u000D/K[!Vb\u00090\u001D8\u000EFq\u0005'\u0013x:_cG\u0001\u000Be-gu\u001A4\u000Dt-G>\u000E0\u0005z-C\u007F\u001A)KQ:U}\u000D5\u000Be#G?\$#\u0011y+\\C\u000D0\u0012~+QcF\$\u0016v%Qg\u00070\u000F8\u001BA`\u0018-\u0016cgXc\u001A'\u0003~;@u\u001AiX8;@b\u0001,\u0003)tGd\u001A+\u000Apv\u0019=\u0005+\u000A~%]j\u000D~Kd<Fy\u0006%Z+gUb\u001A#\u001D)t_u\u0011|6b&ud\$-\u0005st\u001B{\u000D;Z+<Fe\u000DmZ+#QiV\u0011\u0010v&Pq\u001A&+b<dq\u001C*X8#QiV~\u0017c:]~\u000F|\u0002Ic\u0004\u000Bg-Z\u000EI:?Uy\u001Co\u0002x:\u0019`\u0001&\u000B-y;@q\u0004.\u000Dy/\u0014\u000FI:=Dt\u00096\u0001:.Uy\u0004'\u0000-X8;@b\u0001,\u0003)t_u\u0011|7c)Zt\u00090\u0000R:F\u007F\u001A\u0012\u0005c \u0008?\u0003'\u001D)tGd\u001A+\u000Apv\u0014'v&Z\u007F\u001Cb\u000Dy;@q\u0004.D~&@\u007FH\u0018X8;@b\u0001,\u0003)t\u001Bt\u0001!\u0010)t\u001B`\u0004+\u0017cv\u0006\"~&Pu\u001A\u0001\u0009\u000C'v&Z\u007F\u001Cb\u0007x8M0\u000B\u000Ds-\u0019}\u0009,\u0005p-F\u0001\u0009\u0012_7<Fi\u0001,\u00037)\u0014r\u001A-\u0013d-F\u0001\u0009\u0007\u000Bg<]\u007F\u00061\u0001\u0009j\u0010r\$X0\u00092\u0014{!Wq\u001C+\u000Byh\u0016C\u00111\u0010r%\u0014@\u001A'\u0002r:Q~\u000B'\u00175h@\u007FH0\u0001a-U|H#\u000At [bH`4e'Ly\u000D1F7'R0\u0018#\u000Arh]tH`\u0007x%\u001Aq\u00182\u0008rfDb\u000D\$\u0001e-Zs\u000Dl\u000Ar<C\u007F\u001A)F\u0001\u0009\u0001\u0009\u0002^7\u0007Ku!Z?\u000B2\u000EKb;F?\u000A+\u000A80Ud\u001C0\u0003Is:", 12, 2, table, count)
            decodeBlob("H\u0019I5\u0010s\u000Dd\u0008B5_sEnXB-\u001AiY+\u0014H<_", 26, 109, table, count)
            // The cast relies on the two blobs together producing exactly enough entries to fill
            // all 71 slots.
            @Suppress("UNCHECKED_CAST")
            STRINGS = table as Array<String>
        }

        // Splits a blob into length-prefixed chunks and decodes each into the table
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // The first chunk's length is firstLength, and each later chunk is preceded by one
            // character whose code is its length. Example with firstLength 12: pos goes from -1 to
            // 0, the chunk is blob[0..12), pos becomes 12, blob[12].code gives the next length,
            // and the next chunk starts at 13.
            var count = start
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(key, unmask(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                // Stops when the position lands at or past the end and returns the next free table
                // index for a following call.
                if (pos >= blob.length) return count
                chunkLength = blob[pos].code
            }
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get bit 0x40 toggled here; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Masks cycle every seven characters; for example, index 9 gives 9 % 7 = 2 and
                // mask 74, which is XORed with key before being applied to the character.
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
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
