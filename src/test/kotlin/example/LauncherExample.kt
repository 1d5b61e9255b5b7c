package example

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.entry.ToolboxEntry
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.interop.cef.ToolboxServices
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import unnamed.TrayIcon

/**
 * Does the native launcher's part: starts the program with our own arguments, then passes on what the launcher
 * would, one line of standard input at a time: a `jetbrains://` URL, `second-instance: <message>`, or `open-window`.
 * It does the UI's part as well, a line for each call the UI makes: `install <type> <build>`, `update <type> <channel>`,
 * `set <section>.<field> <JSON value>` (or `set <field> <JSON value>` outside any section) and
 * `run <type> <channel> [<project path> | <url>]`; `open-url <url>` and `open-log` open an address or the log as the
 * system does, and `hotkey <keys>` sets the global hotkey that opens the window (the stand-in tray icon and hotkey
 * register nothing); `uninstall <type> <channel>` and `remove-build <type> <channel> <build>` uninstall a tool and
 * remove one build of it; `disk-usage` prints the sizes the UI shows, `clear-download-cache` and `remove-leftovers`
 * empty the download cache and remove old IDE versions' directories.
 * It stands in for a launcher installed in the program's bin directory unless `-Dtoolbox.executable=<file>` names another.
 * The account screen's lines: `login <jba|space <url>|enterprise>` (the sign-in's address is in the log; its redirect
 * comes back as a `jetbrains://` line), `logout <kind> <account id>` and `accounts`.
 * The services screen's lines: `services`, `connect <service id> [<Space address>]` and `disconnect <service id> <instance id>`.
 */
fun main(args: Array<String>) {
    // With no launcher named, one is placed under the program's data bin directory.
    if (System.getProperty("toolbox.executable") == null) {
        val bin = (StandardPaths.appLocalDataLocationFile / "bin").apply { mkdirs() } // the launcher's directory exists
        System.setProperty("toolbox.executable", (bin / "launcher").path)
    }
    // null means nothing is left to run.
    val api = ToolboxEntry.startToolbox(args) ?: return
    if (api.shouldExitAfterInit()) return
    // The example reaches managers that only the ToolboxServices type has.
    val services = api as ToolboxServices
    val hotkey = GlobalHotkey(TrayIcon()) { api.openWindow() }
    // The UI's dialog for a tool proposed by a link: prints it; the line `install-proposed` installs the last one.
    var proposed: RemoteFeedItem? = null
    // Collects in the application manager's scope for the program's whole run; proposed always
    // holds the latest proposal.
    services.applicationManager.launch {
        services.feedjetManager.proposeInstallItem.events.collect {
            proposed = it
            println("Proposed to install: ${it.presentableFullNameAndVersionAndBuild} (install-proposed installs it)")
        }
    }
    // Reads standard input until it ends; each line is trimmed and blank lines are skipped.
    generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
        val words = line.split(Regex("\\s+"), limit = 3)
        when {
            // Whole-line checks come first, as a URL or message would not fit the word checks.
            line.startsWith("jetbrains:") -> api.handleUrl(line)
            line.startsWith("second-instance:") -> api.handleMessageFromSecondInstance(line.removePrefix("second-instance:").trim())
            line == "open-window" -> api.openWindow()
            words[0] == "open-url" && words.size == 2 -> services.osIntegrationManager.openUrl(words[1])
            line == "open-log" -> services.osIntegrationManager.openLogFile()
            // Keys may contain spaces, so the rest of the line is taken, not words[1].
            words[0] == "hotkey" -> hotkey.setHotkey(line.removePrefix("hotkey").trim())
            words[0] == "install" && words.size == 3 -> {
                val item = services.modelHolder.model.value.findRemoteEntry(words[1])?.findInstallItem(null, words[1], words[2])
                if (item == null) println("No entry ${words[1]} ${words[2]} in the feed")
                else services.applicationManager.launch { services.applicationManager.installApplication(item) }
            }
            // println runs only when nothing was proposed; launch never returns null.
            line == "install-proposed" -> proposed?.let { services.applicationManager.launch { services.feedjetManager.installFeedjet(it) } }
                ?: println("No tool proposed yet")
            words[0] == "update" && words.size == 3 ->
                services.applicationManager.launch { services.applicationManager.updateApplication(words[1], words[2]) }
            // A bad path or JSON prints a message instead of ending the input loop.
            words[0] == "set" && words.size == 3 ->
                runCatching { setSetting(services, words[1], words[2]) }.onFailure { println("Not set: ${it.message}") }
            words[0] == "run" && words.size == 3 -> services.applicationManager.launch { run(services, words[1], words[2]) }
            // the UI's "open the event log" and "send the statistics now"
            line == "open-event-log" -> services.statisticsManager.launch { services.statisticsManager.openEventLog() }
            line == "send-statistics" -> services.statisticsManager.launch { services.statisticsManager.forcedDumpJBAnalytics() }
            words[0] == "login" && words.size >= 2 -> runCatching { login(services.accountManager, words) }
                .onFailure { println("Not signed in: ${it.message}") }
            words[0] == "logout" && words.size == 3 -> provider(services.accountManager, words[1])?.logout(words[2])
            line == "accounts" -> services.accountManager.providers.forEach { println("${it.providerName()}: ${it.accounts.value}") }
            line == "projects" -> services.projectsManager.projects.value.forEach { project ->
                println("${project.name} ${project.fullPath} open with ${project.openItems().map { it.key }} vcs ${project.vcsInfo.map { it.remoteUrl }}")
            }
            words[0] == "open-project" && words.size >= 2 -> {
                // Split again without a limit: the first word is the path, up to two more name the
                // tool; a path with spaces is cut.
                val (path, tool) = line.split(Regex("\\s+")).drop(1).let { it[0] to it.drop(1) }
                runCatching { services.projectsManager.openProject(path, tool.getOrNull(0), tool.getOrNull(1)) }
                    .onFailure { println("Not opened: ${it.message}") }
            }
            words[0] == "hide-project" && words.size == 2 -> services.settingsManager.settings.update { it.markProjectHidden(words[1], true) }
            words[0] == "favorite-project" && words.size == 2 ->
                services.settingsManager.settings.update { it.markProjectFavorite(words[1], true) }
            words[0] == "uninstall" && words.size == 3 ->
                services.applicationManager.launch { services.applicationManager.uninstallApplication(words[1], words[2]) }
            // The space check keeps the split below from giving one part, which the destructuring
            // would fail on.
            words[0] == "remove-build" && words.size == 3 && ' ' in words[2] -> {
                val (channel, build) = words[2].split(Regex("\\s+"), limit = 2)
                services.applicationManager.launch { services.applicationManager.removeBuild(words[1], channel, build) }
            }
            line == "disk-usage" -> with(services.diskUsage.diskUsage.value) {
                println(
                    "Tools ${humanFileSize(applicationSize)}, download cache ${humanFileSize(downloadSize)}, leftover directories " +
                        leftoverIDEDirectoryInfo.map {
                            "${it.directory} (${it.application.applicationType} ${it.application.displayName}, " +
                                "${humanFileSize(it.directoryInfo?.size ?: 0)})"
                        }
                )
            }
            line == "clear-download-cache" -> services.diskUsage.launch { services.diskUsage.clearDownloadCache() }
            line == "remove-leftovers" -> services.diskUsage.launch {
                // Returns the directories it could not remove.
                val kept = services.diskUsage.removeLeftoverIDEDirs(services.diskUsage.diskUsage.value.leftoverIDEDirectoryInfo)
                println("Leftover directories not removed: ${kept.map { it.directory }}")
            }
            line == "services" -> services.serviceManager.services.forEach {
                println("${it.id}: ${it.info.value}, instances ${it.serviceInstances.value}")
            }
            words[0] == "connect" && words.size >= 2 -> services.applicationManager.launch {
                // A third word means a Space address; otherwise Datalore, which opens its page
                // through the OS.
                val config = if (words.size == 3) SpaceServiceConfig(words[2]) else DataloreServiceConfig(services.osIntegrationManager)
                runCatching { services.serviceManager.connect(words[1], config) }.onFailure { println("Not connected: ${it.message}") }
            }
            words[0] == "disconnect" && words.size == 3 -> services.applicationManager.launch {
                runCatching { services.serviceManager.disconnect(words[1], words[2]) }.onFailure { println("Not disconnected: ${it.message}") }
            }
            else -> println("Not a line the example knows: $line (the README lists them)")
        }
    }
}

/** Starts a sign-in: the browser's part is the user's. */
private fun login(accounts: AccountManager, words: List<String>) = when (words[1]) {
    "jba" -> runBlocking { accounts.jba.initiateLogin() }
    "enterprise" -> accounts.enterprise.initiateLogin()
    "space" -> accounts.spaceProvider.initiateLogin(words.getOrNull(2) ?: error("login space <url>"))
    else -> error("login <jba|space <url>|enterprise>")
}

/**
 * An unknown kind prints the usage and gives null, so logout is skipped.
 */
private fun provider(accounts: AccountManager, kind: String): AccountProvider<*, *>? = when (kind) {
    "jba" -> accounts.jba
    "enterprise" -> accounts.enterprise
    "space" -> accounts.spaceProvider
    else -> null.also { println("logout <jba|space|enterprise> <account id>") }
}

/**
 * The settings screen's change of one setting: [path] is `<section>.<field>` or a field outside any section, [value]
 * its new value as JSON.
 */
private fun setSetting(services: ToolboxServices, path: String, value: String) {
    // "ui.language" gives section "ui", field "language"; "install_location" gives section "" and
    // field "install_location", as substringAfter keeps the whole text with no dot.
    val section = path.substringBefore('.', "")
    val field = path.substringAfter('.')
    services.settingsManager.settings.update { current ->
        val json = SelfSettings.diskWriter.encodeToJsonElement(SelfSettings.serializer(), current).jsonObject
        val changed = if (section.isEmpty()) json + (field to Json.parseToJsonElement(value)) else {
            val old = json[section]?.jsonObject ?: error("No settings section $section")
            // Only the named field is replaced; the section's other fields stay.
            json + (section to JsonObject(old + (field to Json.parseToJsonElement(value))))
        }
        // update may run this more than once under contention, so it only computes and changes
        // nothing outside.
        SelfSettings.parser.decodeFromJsonElement(SelfSettings.serializer(), JsonObject(changed))
    }
}

/** The UI's start of a tool: [target] is the channel, then the project path or the jetbrains:// URL to open, if any. */
private suspend fun run(services: ToolboxServices, type: String, target: String) {
    // "ch-0 /p q" gives channel "ch-0" and what "/p q"; with no space, what is empty.
    val channel = target.substringBefore(' ')
    val what = target.substringAfter(' ', "").trim()
    val manager = services.applicationManager
    when {
        what.isEmpty() -> manager.activateApplication(type, channel, null)
        what.startsWith("jetbrains:") -> manager.activateApplication(type, channel, null) { startActivateProtocol(what) }
        else -> manager.activateApplication(type, channel, null) { startActivateProject(what) }
    }
}
