/*
 * Declares the analytics contract: recording events, taking state snapshots of settings, tools,
 * projects, user accounts and services, logging performance, and controlling enabling, flushing of
 * the event log file and forced sending.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.manager.ServiceManager
import kotlinx.serialization.json.JsonObject

interface JetBrainsAnalytics {
    val logFilePath: String

    suspend fun flushEventLogFile()

    suspend fun enable(enabled: Boolean)

    val enabled: Boolean

    suspend fun forceSend()

    /**
     * data defaults to an empty JSON object and version to an empty string, so callers may pass
     * only group and event.
     */
    fun addEvent(group: String, event: String, data: JsonObject = JsonObject(emptyMap()), version: String = "")

    fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean = false)

    fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>)

    fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>)

    fun addUserStates(accountManager: AccountManager)

    fun logPerformance(cpuOnly: Boolean = false, onQuit: Boolean = false)

    fun addServiceState(serviceManager: ServiceManager)
}
