/*
 * Records analytics events as JSON lines and uploads them to a collector. Every event method
 * funnels into addEvent, which serializes a record with time, group, event, optional version and
 * data. The record is buffered in memory under a lock, and nothing is buffered while disabled.
 * flushEventLogFile appends the buffer to the log file. forceSend flushes first, then reads the
 * file and loads an XML config to find the collector URL. It posts build, device, OS and records,
 * and trims the sent lines from the file only after a successful post. The top-level helpers
 * supply OS strings for the payload and format memory sizes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.Event
import com.jetbrains.toolbox.analytics.EventAccount
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventKeychain
import com.jetbrains.toolbox.analytics.States
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.manager.ServiceManager
import java.io.File
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.tinylog.kotlin.Logger

const val DOWNLOADING_STARTED_EVENT = "tools.downloadingStarted"
const val DOWNLOADING_FINISHED_EVENT = "tools.downloadingFinished"
const val TOOL_ACTION_FAILED = "tools.actionFailed"
const val TOOL_ACTION_CANCELLED = "tools.actionCancelled"
const val TOOL_ACTION_SUCCEEDED = "tools.actionSucceeded"

const val SETTINGS_AUTOUPDATE_SELF_FIELD = "toolbox.autoUpdateSelf"
const val SETTINGS_AUTOUPDATE_ALL_FIELD = "toolbox.autoUpdateAll"
const val SETTINGS_GLOBAL_HOTKEY_FIELD = "toolbox.globalHotkey"
const val SETTINGS_ROLLBACK_FIELD = "toolbox.rollbackTools"
const val SETTINGS_AUTORUN_FIELD = "toolbox.autorunOnStartup"
const val SETTINGS_SHELL_SCRIPTS_FIELD = "toolbox.shellScripts"
const val SETTINGS_CUSTOM_INSTALL_LOCATION_FIELD = "toolbox.customInstallLocation"
const val SETTINGS_TOOLS_CUSTOM_SETTINGS_DIRECTORIES_FIELD = "toolbox.customizedSettingsDirectories"
const val SETTINGS_TOOLS_CUSTOM_NAMES_FIELD = "toolbox.customizedProductNames"
const val SETTINGS_TOOLS_EAP_USERS_FIELD = "toolbox.eapUsers"

const val STATE_ENABLED = "enabled"
const val STATE_DISABLED = "disabled"

const val FUS_ASSISTANT_URL = "https://www.jetbrains.com/config/config.xml"

/** Points the statistics at another config document (e.g. the stand-in collector's): the system property, else the variable. */
const val STATISTICS_URL_PROPERTY = "toolbox.statistics.url"
const val STATISTICS_URL_VARIABLE = "TOOLBOX_STATISTICS_URL"

/**
 * Resolved once. The first matching platform check wins, and any other platform reports "Other".
 */
internal val OSforStatistics = when {
    OS.isLinux() -> "Linux"
    OS.isMac() -> "MacOS"
    OS.isWindows() -> "Windows"
    else -> "Other"
}

/**
 * On Linux, the lowercased distribution name and version from os-release are appended. When both
 * are empty, trim strips the leftover spaces, giving just "Linux". Mac and Windows append the
 * JVM's os.version property.
 */
internal val OSversionForStatistics = when {
    OS.isLinux() -> "$OSforStatistics ${getLinuxOsReleaseInfo().let { "${it.name.lowercase()} ${it.version}" }}".trim()
    OS.isMac() -> "$OSforStatistics ${System.getProperty("os.version")}"
    OS.isWindows() -> "$OSforStatistics ${System.getProperty("os.version")}"
    else -> OSforStatistics
}

// Maps the keychain backend name to its analytics event value
internal fun Keychain.keychainEvent(): EventKeychain? = when (backend) {
    "kwallet" -> EventKeychain.KWallet
    "insecure" -> EventKeychain.InsecureStorage
    "libsecret" -> EventKeychain.LibSecret
    else -> null
}

class LinuxOsReleaseInfo(val name: String, val version: String)

/**
 * A missing or unreadable file yields an empty name and version instead of an error. Lines without
 * '=' are dropped, and splitting only at the first '=' keeps any later '=' in the value.
 * Surrounding double quotes are trimmed, and toMap keeps the last value of a repeated key.
 */
fun getLinuxOsReleaseInfo(file: File = File("/etc/os-release")): LinuxOsReleaseInfo {
    val fields = runCatching { file.readLines() }.getOrDefault(emptyList())
        .mapNotNull { line -> line.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1].trim('"') } }.toMap()
    return LinuxOsReleaseInfo(fields["NAME"] ?: "", fields["VERSION_ID"] ?: "")
}

/**
 * Divides by 1024 until the value is below 1024 or TB is reached. So 1536 gives "1.5 KB", 512
 * gives "512 B" with no decimals, and anything from 1024 TB upward stays in TB. The English locale
 * keeps the decimal separator a dot.
 */
fun humanMemorySize(bytes: Number, withSpace: Boolean = true): String {
    var value = bytes.toDouble()
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    val number = if (unit == 0) value.toLong().toString() else String.format(Locale.ENGLISH, "%.1f", value)
    return number + (if (withSpace) " " else "") + units[unit]
}

class JetBrainsAnalyticsImpl(
    private val logFile: File,
    private val downloadManager: DownloadManager,
    private val performanceMetrics: PerformanceMetrics,
    private val keychain: Keychain,
) : JetBrainsAnalytics {
    override val logFilePath: String get() = logFile.path

    /**
     * Volatile so addEvent and forceSend can read it without the lock for a quick exit. The
     * recheck made under the lock is what decides.
     */
    @Volatile
    override var enabled: Boolean = false
        private set

    private val lock = ReentrantLock()
    /**
     * Serialized records waiting to be appended to the log file, one string per record. Guarded by
     * lock.
     */
    private val pending = mutableListOf<String>()

    /**
     * Turning statistics off also discards the unflushed buffer. Both steps happen under the lock,
     * so no record can land between the flag change and the clear.
     */
    override suspend fun enable(enabled: Boolean) {
        lock.withLock {
            this.enabled = enabled
            if (!enabled) pending.clear()
        }
        Logger.info("Statistics ${if (enabled) STATE_ENABLED else STATE_DISABLED}")
    }

    override fun addEvent(group: String, event: String, data: JsonObject, version: String) {
        if (!enabled) return
        val record = buildJsonObject {
            put("time", System.currentTimeMillis())
            put("group", group)
            put("event", event)
            if (version.isNotEmpty()) put("version", version)
            put("data", data)
        }
        // Rechecked under the lock because enable(false) may have run after the first check.
        // Without the recheck, a record could be added after the buffer was cleared.
        lock.withLock { if (enabled) pending += record.toString() }
    }

    private fun addEvent(event: Event, data: EventData) = addEvent(event.group.id, event.id, JsonObject(data.data))

    override suspend fun flushEventLogFile() = withContext(Dispatchers.IO) { writePending() }

    /**
     * Each record becomes one line, and parent directories are created first so the first write on
     * a new machine succeeds. This runs on the caller's thread, while flushEventLogFile moves it
     * to the IO dispatcher.
     */
    private fun writePending() = lock.withLock {
        if (pending.isNotEmpty()) {
            logFile.parentFile.mkdirs()
            logFile.appendText(pending.joinToString("") { it + "\n" })
            pending.clear()
        }
    }

    override suspend fun forceSend() {
        if (!enabled) return
        flushEventLogFile()
        // Blank lines are skipped, so an empty or whitespace-only file ends the send before any
        // network call.
        val records = lock.withLock { if (logFile.exists()) logFile.readLines().filter { it.isNotBlank() } else emptyList() }
        if (records.isEmpty()) return
        val session = downloadManager.createSession()
        // A blank property or variable counts as unset, and FUS_ASSISTANT_URL is used instead.
        val configUrl = (System.getProperty(STATISTICS_URL_PROPERTY) ?: System.getenv(STATISTICS_URL_VARIABLE))
            ?.takeIf { it.isNotBlank() } ?: FUS_ASSISTANT_URL
        val (configResult, config) = session.getAsync(configUrl, MAX_CONFIG_SIZE)
        if (!configResult.isSuccessful) {
            Logger.warn("The statistics config was not loaded from $configUrl: $configResult")
            return
        }
        // The collector URL is the url attribute of the first send element. A parse failure
        // becomes null and stops the send, just like a missing element or attribute.
        val sendUrl = runCatching {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config.inputStream())
                .getElementsByTagName("send").item(0)?.attributes?.getNamedItem("url")?.nodeValue
        }.getOrNull()
        if (sendUrl.isNullOrBlank()) {
            Logger.warn("The statistics config at $configUrl names no collector")
            return
        }
        // Each stored line is parsed back into JSON, so the records are sent as an array of
        // objects rather than strings.
        val body = buildJsonObject {
            put("build", Build.version)
            put("device", userIdOnMachine())
            put("os", OSversionForStatistics)
            put("records", JsonArray(records.map { Json.parseToJsonElement(it) }))
        }
        val (result, _) = session.post(sendUrl, body)
        if (!result.isSuccessful) {
            Logger.warn("The statistics were not sent to $sendUrl: $result")
            return
        }
        // Only the first records.size lines are removed, so events appended while the post was in
        // flight remain for the next send. On any earlier failure the file is left as it was, and
        // the same records go out on a later call.
        lock.withLock { logFile.writeText(logFile.readLines().drop(records.size).joinToString("") { it + "\n" }) }
        Logger.info("Sent ${records.size} statistics records to $sendUrl")
    }

    /**
     * Emits an enabled or disabled event for each tracked setting whose value differs between the
     * old and new settings. When forced, it emits one for all four settings.
     */
    override fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean) {
        fun state(field: String, value: (SelfSettings) -> Boolean) {
            if (forced || value(newSettings) != value(oldSettings)) {
                addEvent(States.Settings.id, field, buildJsonObject { put("value", if (value(newSettings)) STATE_ENABLED else STATE_DISABLED) })
            }
        }
        state(SETTINGS_AUTOUPDATE_SELF_FIELD) { it.update.installAutomatically }
        state(SETTINGS_AUTORUN_FIELD) { it.autostart }
        state(SETTINGS_SHELL_SCRIPTS_FIELD) { it.shellScripts.enabled }
        state(SETTINGS_CUSTOM_INSTALL_LOCATION_FIELD) { it.install_location != null }
    }

    /**
     * Emits one Installed event per local entry, combining the tool's application type with its
     * build and whether it was detected.
     */
    override fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) = localEntries.forEach {
        addEvent(States.Tools.Installed, EventData.Tool(it.getApplicationType()) +
            EventData("build" to it.getLocalItem().build, "detected" to it.getLocalItem().isDetected()))
    }

    /**
     * Emits a single event per call with the project total and the favorite count. An empty list
     * reports 0 and 0.
     */
    override fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>) = addEvent(
        States.Projects.Count,
        EventData("count" to projectEntries.size, "favorites" to projectEntries.count { it.projectJson.isFavorite })
    )

    /**
     * Both account kinds are always reported, even with zero accounts. The keychain event is added
     * only when the backend maps to a known value.
     */
    override fun addUserStates(accountManager: AccountManager) {
        addEvent(States.Accounts.SignedIn, EventData("account" to EventAccount.JetBrainsAccount.name, "count" to accountManager.jba.accounts.value.size))
        addEvent(States.Accounts.SignedIn, EventData("account" to EventAccount.Enterprise.name, "count" to accountManager.enterprise.accounts.value.size))
        keychain.keychainEvent()?.let { addEvent(States.Accounts.Keychain, EventData("keychain" to it.name)) }
    }

    override fun addServiceState(serviceManager: ServiceManager) = serviceManager.services.forEach {
        addEvent(States.Services.Connected, EventData("service" to it.fusId, "instances" to it.serviceInstances.value.size))
    }

    /**
     * Metrics are refreshed on every call, but cpuOnly stops there with no logging or events. The
     * memory and CPU events each carry the onQuit flag and are skipped when their dump is null. On
     * quit, the buffer is written to the file at once.
     */
    override fun logPerformance(cpuOnly: Boolean, onQuit: Boolean) {
        performanceMetrics.updatePerformanceData(cpuOnly)
        if (cpuOnly) return
        performanceMetrics.logMetrics()
        val quit = EventData("onQuit" to onQuit)
        performanceMetrics.dumpMemory()?.let { addEvent(Counters.Performance.Memory, it + quit) }
        performanceMetrics.dumpCpuPerformance()?.let { addEvent(Counters.Performance.Cpu, it + quit) }
        if (onQuit) writePending()
    }

    private companion object {
        const val MAX_CONFIG_SIZE = 10240L
    }
}
