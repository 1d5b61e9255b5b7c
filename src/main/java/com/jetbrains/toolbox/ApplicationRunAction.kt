/*
 * Launches an installed feed item's application, choosing a launch route from the platform, the
 * package command and the package type, then either waits on the process or forks it. `start` is
 * the entry point, and the three `startActivate*` methods call it with no arguments, a project
 * path or a URL. On macOS the app-bundle route (`executeDmg`) is tried first. If it throws, an
 * explicit package command wins, then the package type decides. Every successful route ends in
 * `executeProcess`, which forks with a run-as mode taken from the item flag or the loaded channel
 * settings. Messages and fixed paths come from `STRINGS`, filled once when the companion is
 * initialised.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.Processes.RunAsMode.RunAsAdministrator
import com.jetbrains.toolbox.Processes.RunAsMode.RunAsUser
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import java.io.File

@Suppress("Unused")
class ApplicationRunAction(
    private val item: LocalFeedItem,
    private val appSettings: ChannelSettingsManager,
) {
    /**
     * Caller `arguments` are appended after the package's own `arguments` on every route except
     * the background bundle launch with no caller arguments. `wait` selects blocking execution,
     * and `background` only matters on the bundle route.
     */
    fun start(
        arguments: List<String>,
        wait: Boolean = false,
        background: Boolean = false,
        additionalEnvironment: Map<String, String> = emptyMap()
    ) {
        Logger.info("${STRINGS[5]}${item.feedItem}${STRINGS[21]}${item.installDir}${STRINGS[30]}$arguments")

        // A Throwable from the bundle route is only logged, and control falls through to the
        // command and type dispatch below. A `Dmg`-type package therefore reaches `executeDmg` a
        // second time, and a throw there is not caught here.
        if (OS.isMac()) {
            try {
                return executeDmg(arguments, wait, background, additionalEnvironment)
            } catch (e: Throwable) {
                Logger.info("${STRINGS[2]}${item.applicationDir}${STRINGS[24]}${e.message}")
            }
        }

        val appPackage = item.feedItem.`package`

        // A non-empty package command takes precedence over the package type on every platform.
        if (appPackage.command != "") {
            return executeCommand(appPackage.command, arguments, wait, additionalEnvironment)
        }

        when (appPackage.type) {
            ApplicationPackageType.Dmg -> executeDmg(arguments, wait, background, additionalEnvironment)
            ApplicationPackageType.Run -> executeRun(arguments, wait, additionalEnvironment)
            // `Copy` packages are launched exactly like `Run` packages, by searching the install
            // directory for a single matching executable.
            ApplicationPackageType.Copy -> executeRun(arguments, wait, additionalEnvironment)
            else -> {
                Logger.error("${STRINGS[7]}${appPackage.toJson()}")
                return errorResult("${STRINGS[15]}${appPackage.type}${STRINGS[18]}")
            }
        }
    }

    fun startActivateFrame() {
        start(emptyList())
    }

    fun startActivateProject(projectPath: String) {
        // The existence check runs before anything is launched, so a missing project path surfaces
        // to the caller as an exception rather than through `errorResult`.
        if (!File(projectPath).exists()) {
            throw Exception("${STRINGS[8]}$projectPath")
        }

        start(listOf(projectPath))
    }

    fun startActivateProtocol(url: String) {
        start(listOf(url))
    }

    /**
     * Tries three launches in order and stops at the first that runs: the bundle's resolved
     * executable when `background` is set, then the package command under `applicationDir` (or the
     * resolved executable as a fallback), and finally the launcher at `STRINGS[26]` pointed at the
     * bundle.
     */
    private fun executeDmg(
        arguments: List<String>,
        wait: Boolean,
        background: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        if (!OS.isMac()) return errorResult(STRINGS[0])

        val baseFile = File(item.installDir)
        if (!baseFile.exists()) return errorResult("${STRINGS[25]}${baseFile.canonicalPath}")

        // When `lookingAppUnderInstallDir` is set, the bundle is searched for inside `installDir`.
        // Otherwise `installDir` itself must have the suffix in `STRINGS[17]`.
        val currentDir = if (item.feedItem.`package`.lookingAppUnderInstallDir) {
            getMacAppUnderDirectory(baseFile)
        } else {
            if (!baseFile.canonicalPath.endsWith(STRINGS[17])) {
                return errorResult("${STRINGS[11]}${baseFile.canonicalPath}")
            }
            baseFile
        }

        Logger.debug("${STRINGS[22]}$currentDir")

        // If no executable path is resolved, this step is skipped and the later routes are tried.
        if (background) {
            val path = PlistHelper.resolveExecutablePath(item.applicationDir)
            if (path != null) {
                // With no caller arguments the package's default arguments are dropped too. For
                // package args [a]: caller [] gives [], while caller [p] gives [a, p].
                return executeProcess(
                    path,
                    if (arguments.isNotEmpty()) item.feedItem.`package`.arguments + arguments else emptyList(),
                    wait,
                    additionalEnvironment
                )
            }
        }

        // A package command that does not exist under `applicationDir` falls back to the resolved
        // executable. If neither is found, the launcher route below is used.
        if (item.feedItem.`package`.command.isNotEmpty()) {
            val packageCommand = item.applicationDir / item.feedItem.`package`.command

            val executable = if (packageCommand.exists()) packageCommand
            else PlistHelper.resolveExecutablePath(item.applicationDir)

            if (executable != null) {
                return executeProcess(
                    executable,
                    item.feedItem.`package`.arguments + arguments,
                    wait,
                    additionalEnvironment
                )
            }
        }

        // The launcher receives `STRINGS[3]` and the bundle path, plus `STRINGS[13]` followed by
        // all arguments only when the caller passed some. For example, caller [p] with package
        // args [a] gives [S3, bundle, S13, a, p].
        val command = mutableListOf(STRINGS[3], currentDir.canonicalPath)

        if (arguments.isNotEmpty()) {
            command.add(STRINGS[13])
            command.addAll(item.feedItem.`package`.arguments)
            command.addAll(arguments)
        }

        executeProcess(File(STRINGS[26]), command, wait, additionalEnvironment)
    }

    /**
     * `execPath` is resolved against `installDir` by `getPathUnderRootDirectory`, and the package
     * arguments are prepended to the caller's.
     */
    private fun executeCommand(
        execPath: String,
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        executeProcess(
            getPathUnderRootDirectory(File(item.installDir), execPath),
            item.feedItem.`package`.arguments + arguments, wait, additionalEnvironment
        )
    }

    /**
     * Windows-only; it requires exactly one entry in `installDir` whose name ends with
     * `STRINGS[14]`.
     */
    private fun executeRun(
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        if (!OS.isWindows()) return errorResult(STRINGS[16])

        val baseFile = File(item.installDir)
        if (!baseFile.exists()) return errorResult("${STRINGS[12]}${baseFile.canonicalPath}")

        // `listFiles` returns null when `installDir` is not a listable directory, and that null is
        // carried through to the error branch below.
        val files = baseFile.listFiles { f ->
            f.name.endsWith(STRINGS[14])
        }

        // Zero matches or several matches both take the error branch. A null listing makes `list`
        // null, so the message ends in the text "null".
        files?.takeIf {
            it.size == 1
        }?.first()?.let { path ->
            Logger.debug("${STRINGS[32]}$path")

            return executeProcess(
                path,
                item.feedItem.`package`.arguments + arguments,
                wait,
                additionalEnvironment
            )
        } ?: run {
            val list = files?.joinToString(separator = STRINGS[4])

            val errorMessage = "${STRINGS[23]}$list"

            Logger.debug(errorMessage)

            return errorResult(errorMessage)
        }
    }

    /**
     * The working directory is the executable's parent. Only the forked launch receives a run-as
     * mode, so waited launches never consult `runAsMode`.
     */
    private fun executeProcess(
        path: File,
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        val parentFile = path.parentFile
        if (wait) {
            Processes.executeProcessAndWait(path, arguments, parentFile, additionalEnvironment)
        } else {
            Processes.forkProcessNoWait(path, arguments, parentFile, additionalEnvironment, runAsMode())
        }
    }

    /**
     * The item's own `runAsAdministrator` flag overrides the settings. Otherwise the stored
     * channel settings decide, and missing settings mean running as the user.
     */
    private fun runAsMode(): Processes.RunAsMode {
        if (item.runAsAdministrator) {
            return RunAsAdministrator
        }

        // `runBlocking` blocks the calling thread until the suspend settings load completes.
        val settings = runBlocking {
            appSettings.loadChannelSettings(item)
        }

        if (settings == null) {
            return RunAsUser
        }

        return if (settings.runAsAdmin) {
            RunAsAdministrator
        } else {
            RunAsUser
        }
    }

    private companion object {
        // Encoded string table, decoded once in chunks whose length prefixes each entry
        private val STRINGS: Array<String>

        /**
         * Fills the 33 slots in two passes, one per encoded string. The first pass uses key 65
         * with an initial chunk length of 36, and the second uses key 76 with an initial chunk
         * length of 4. After each chunk, the character at the current position gives the next
         * chunk's length and is skipped.
         */
        init {
            val table = arrayOfNulls<String>(33)
            var index = 0
            var data = "sq'C~\u001F2[<\"MhTf]>/\u000A\u007F\u0001|Aq,Da\u000D2]?cGl\u0017]a\u0001L\u001Cq0-Db\u00002A%\"XyTfZ4cK}\u00042P\$-Na\u00112\u0002\u001F0\u0002\u001Eq\u0009a%\"Xy\u001D|Uq\u0001L\u0018q0-Db\u00002@\$-\u000Ay\u001Cw\u0012!\"If\u0015uWkc\u001Cf9&\u000A}\u0006}X4 ^-\u0010}W\"cDb\u00002W)*YyN2\u0001L\u0001L\u0013|>7\u000Al\u001A2S!3\u000Ao\u0001|V=&\u0010-#f9&\u000Ad\u001AaF0/F-\u0012}^5&X-\u0010}W\"cDb\u00002W)*YyN2\u0006\u001F|\"Xj\u0007\u0004\u001C4;O\u001Dq0-Db\u00002@\$-\u000AlTbS2(Kj\u00112]7c^t\u0004w\u0012+sq3Kn\u001FsU4cEkTfZ80\u000Ay\u000DbWq1_c\u00072]?/S-\u001B|\u0012\u0006*Di\u001BeA"
            var dataLength = "sq'C~\u001F2[<\"MhTf]>/\u000A\u007F\u0001|Aq,Da\u000D2]?cGl\u0017]a\u0001L\u001Cq0-Db\u00002A%\"XyTfZ4cK}\u00042P\$-Na\u00112\u0002\u001F0\u0002\u001Eq\u0009a%\"Xy\u001D|Uq\u0001L\u0018q0-Db\u00002@\$-\u000Ay\u001Cw\u0012!\"If\u0015uWkc\u001Cf9&\u000A}\u0006}X4 ^-\u0010}W\"cDb\u00002W)*YyN2\u0001L\u0001L\u0013|>7\u000Al\u001A2S!3\u000Ao\u0001|V=&\u0010-#f9&\u000Ad\u001AaF0/F-\u0012}^5&X-\u0010}W\"cDb\u00002W)*YyN2\u0006\u001F|\"Xj\u0007\u0004\u001C4;O\u001Dq0-Db\u00002@\$-\u000AlTbS2(Kj\u00112]7c^t\u0004w\u0012+sq3Kn\u001FsU4cEkTfZ80\u000Ay\u000DbWq1_c\u00072]?/S-\u001B|\u0012\u0006*Di\u001BeA".length
            var chunk = '\u0024'.code
            // Starting at -1 lets the shared `pos++` land on index 0 for the first chunk of each
            // pass.
            var pos = -1
            outer@ while (true) {
                var key = 65
                pos++
                var part = data.substring(pos, pos + chunk)
                var second = false
                while (true) {
                    val value = decode(key, toChars(part))
                    table[index++] = value
                    pos += chunk
                    if (pos < dataLength) {
                        chunk = data[pos].code
                        // In the first pass the loop restarts the outer loop to reset `key` to 65.
                        // The second pass stays in the inner loop with `key` 76.
                        if (!second) continue@outer
                    } else if (second) {
                        break@outer
                    } else {
                        // When the first string is exhausted, the second string is swapped in,
                        // with `pos` reset so its first chunk starts at index 0.
                        data = "\u0011=>W\u0005\u001F4+Ue\u0001A\u0001A\u0006\u001F:<HmY\u0018l(/Ut\u0010qX|:OeY~O,nEu\u0017{S9n2q3:\u0007e\u0001~\\(\"^ \u0016qZ|+_e\u001AjK=,KeYvQ|:OeYvQ/:Fl\u0015?Y3\"Ce\u000B%\u001F\u0002\u0005|#k4+\u0007i\u0017lK=\"K \u001FpS8+U \u001DpZ/nIo\u000D?Z\$'TtC?\u000D\u0010)=U/\u001BvQs!We\u0017\u0001A\u0001A\u0001A\u0010\u001F+'ShY~M;;Je\u0017kL|\u0001A\u0018l(/Ut\u0010qX|:OeYzG9-Rt\u0018}S9n"
                        dataLength = "\u0011=>W\u0005\u001F4+Ue\u0001A\u0001A\u0006\u001F:<HmY\u0018l(/Ut\u0010qX|:OeY~O,nEu\u0017{S9n2q3:\u0007e\u0001~\\(\"^ \u0016qZ|+_e\u001AjK=,KeYvQ|:OeYvQ/:Fl\u0015?Y3\"Ce\u000B%\u001F\u0002\u0005|#k4+\u0007i\u0017lK=\"K \u001FpS8+U \u001DpZ/nIo\u000D?Z\$'TtC?\u000D\u0010)=U/\u001BvQs!We\u0017\u0001A\u0001A\u0001A\u0010\u001F+'ShY~M;;Je\u0017kL|\u0001A\u0018l(/Ut\u0010qX|:OeYzG9-Rt\u0018}S9n".length
                        chunk = '\u0004'.code
                        pos = -1
                    }
                    key = 76
                    pos++
                    part = data.substring(pos, pos + chunk)
                    second = true
                }
            }
            // The cast assumes the loop has stored a value in each slot; any slot left unwritten
            // would stay null.
            @Suppress("UNCHECKED_CAST")
            STRINGS = table as Array<String>
        }

        /**
         * A one-character chunk gets an extra XOR with 0x53 before the per-position masking in
         * `decode`.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the pass key combined with a 7-entry mask chosen by
         * position modulo 7. Index 8, for example, uses the entry for index 1, which is 16. The
         * result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 115
                    1 -> 16
                    2 -> 2
                    3 -> 107
                    4 -> 76
                    5 -> 53
                    else -> 83
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
