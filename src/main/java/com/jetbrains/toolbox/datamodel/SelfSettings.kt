/*
 * Application-wide settings model stored on disk. It has nested groups for proxy, network, UI
 * language, updates, statistics, shell scripts, tool ordering and per-project state. Every field
 * has a default, so an empty or partial file still decodes. Instances are immutable: the project
 * helpers return modified copies, so callers must keep the result. The companion offers a lenient
 * parser that skips unknown keys and a pretty-printing writer that includes defaults.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SelfSettings(
    val internal: InternalSettings = InternalSettings(),
    val autostart: Boolean = true,
    val install_location: String? = null,
    val theme: Int = 2,
    val ordering: OrderingSettings = OrderingSettings(),
    val projects: Map<String, ProjectSettings> = emptyMap(),
    val proxy: ProxySettings = ProxySettings(),
    val shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
    val statistics: StatisticsSettings = StatisticsSettings(),
    val network: NetworkSettings = NetworkSettings(),
    val ui: UISettings = UISettings(),
    val tools: ToolsSettings = ToolsSettings(),
    val update: UpdateSettings = UpdateSettings(),
    val jetbrainsAccount: JetBrainsAccountSettings = JetBrainsAccountSettings,
) {
    fun getOrderingIndex(applicationType: String, channelId: String): Int =
        ordering.order.indexOf(ApplicationIdAndChannel(applicationType, channelId)).let { if (it < 0) ordering.order.size else it }

    fun getDefaultOpenItem(projectPath: String): ApplicationIdAndChannel =
        projects[projectPath]?.defaultOpenItem ?: ApplicationIdAndChannel("", "")

    fun markProjectHidden(projectPath: String, hidden: Boolean): SelfSettings {
        val project = projects[projectPath] ?: ProjectSettings()
        // Hiding stores the current instant as ISO text and unhiding clears it. The project's
        // other fields are kept, and a project not yet known starts from ProjectSettings defaults.
        return copy(projects = projects + (projectPath to project.copy(hiddenAt = if (hidden) Instant.now().toString() else null)))
    }

    fun markProjectFavorite(projectPath: String, favorite: Boolean): SelfSettings =
        copy(projects = projects + (projectPath to (projects[projectPath] ?: ProjectSettings()).copy(favorite = favorite)))

    companion object {
        // Reads settings leniently and ignores keys this model does not know.
        val parser: Json = Json { ignoreUnknownKeys = true; isLenient = true }
        // Writes defaults, so every setting appears in the saved file.
        val diskWriter: Json = Json { prettyPrint = true; encodeDefaults = true }
    }
}

@Serializable
data class InternalSettings(
    val internalMode: Boolean = false,
    val leftoverGracePeriodDuration: Long = TimeUnit.DAYS.toMillis(30),
    val useStaging: Boolean = false,
    val jetbrains_account: JetBrainsAccountInternalSettings? = null,
)

/** Account service locations that replace the built-in ones in snapshot builds. */
@Serializable
data class JetBrainsAccountInternalSettings(
    val config_url: String? = null,
    val oauth2_client_id: String? = null,
    val base_url: String? = null,
)

@Serializable
enum class ProxyType { DISABLED, SYSTEM, AUTOMATIC, HTTP, SOCKS }

@Serializable
data class ProxySettings(
    val type: ProxyType = ProxyType.DISABLED,
    var enabled: Boolean = false,
    val host: String = "",
    val configurationUrl: String = "",
    val port: Int = 0,
    val auth: ProxyAuthSettings = ProxyAuthSettings(),
)

/** The password is kept in the keychain. */
@Serializable
data class ProxyAuthSettings(val username: String = "")

@Serializable
data class NetworkSettings(val keystore: KeystoreSettings? = null)

@Serializable
data class KeystoreSettings(val location: String = "", val password: String = "")

@Serializable
enum class Language(val locale: Locale) {
    /**
     * SYSTEM takes the default locale once, when the enum is initialized, so later changes to the
     * default locale do not reach it.
     */
    SYSTEM(Locale.getDefault()),
    ENGLISH(Locale.ENGLISH),
    GERMAN(Locale.GERMAN),
    FRENCH(Locale.FRENCH),
    KOREAN(Locale.KOREAN),
    RUSSIAN(Locale.forLanguageTag("ru")),
    CHINESE_SIMPLIFIED(Locale.SIMPLIFIED_CHINESE),
}

@Serializable
data class UISettings(val language: Language = Language.SYSTEM)

@Serializable
data class ToolsSettings(val restartDockWhenUpdated: Boolean = false)

@Serializable
data class UpdateSettings(
    val enabled: Boolean = true,
    val installAutomatically: Boolean = true,
    val filter: UpdateFilter = UpdateFilter(),
)

@Serializable
data class StatisticsSettings(val enabled: Boolean = false)

@Serializable
data class ShellScriptsSettings(val enabled: Boolean = true, val location: String? = null)

@Serializable
data class OrderingSettings(val order: List<ApplicationIdAndChannel> = emptyList())

/**
 * hiddenAt holds the instant text written by markProjectHidden.
 */
@Serializable
data class ProjectSettings(val defaultOpenItem: ApplicationIdAndChannel? = null, val hiddenAt: String? = null, val favorite: Boolean = false)

@Serializable
object JetBrainsAccountSettings
