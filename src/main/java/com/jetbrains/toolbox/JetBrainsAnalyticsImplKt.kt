package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.EventKeychain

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

internal val OSforStatistics = when {
    OS.isLinux() -> "Linux"
    OS.isMac() -> "MacOS"
    OS.isWindows() -> "Windows"
    else -> "Other"
}

internal val OSversionForStatistics = when {
    OS.isLinux() -> "$OSforStatistics${getLinuxOsReleaseInfo().let { "${it.name.lowercase()} ${it.version}" }}".trim()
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
