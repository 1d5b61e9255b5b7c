/*
 * Test doubles shared by the account tests: RecordingBrowser keeps every address the program opens
 * and completes a sign-in from the last one, RecordingNotifications keeps every message shown, and
 * NoStatistics drops every report and event. signIn needs an earlier call that opened an
 * authorization address, because it removes the last entry of opened, and that throws
 * NoSuchElementException on an empty list.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProgressData
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.analytics.Event
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject

/** The browser's part in the tests: it keeps the addresses the program opens. */
class RecordingBrowser : OSIntegrationManager {
  val opened = mutableListOf<String>()
  override val fileManagerName = "files"
  override fun editFile(filename: String) = Unit
  override fun openEventLog(eventLogPath: String) = Unit
  override fun openUrl(url: String) { opened += url }

  /** Fetches the authorization address the program opened last and hands the redirect it answers with to [accounts]. */
  fun signIn(accounts: AccountManager, state: String? = null) = runBlocking {
    val connection = URI(opened.removeLast()).toURL().openConnection() as HttpURLConnection
    // Redirects are not followed, so the authorization server's Location header is read as the
    // redirect instead of being fetched.
    connection.instanceFollowRedirects = false
    var redirect = connection.getHeaderField("Location")
    // Every state parameter is overwritten; for example, "code=c&state=s1" with state "another"
    // becomes "code=c&state=another", which lets a test send a mismatched state.
    if (state != null) redirect = redirect.replace(Regex("state=[^&]*"), "state=$state")
    // Only the providers that are protocol handlers are given the redirect.
    JetBrainsProtocolHandler(accounts.providers.filterIsInstance<ProtocolHandler>()).handle(redirect)
  }
  override fun openSystemProxySettings() = Unit
  override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration) = emptyList<String>()
  override fun getOldPaths(patterns: List<String>) = emptyList<Pair<String, File>>()
}

/** The notifications shown in the tests. */
class RecordingNotifications : Notifications {
  /**
   * Info and error messages share this list, so tests count both together.
   */
  val messages = mutableListOf<String>()
  override suspend fun showInfoMessage(message: String) { messages += message }
  override suspend fun showErrorMessage(message: String) { messages += message }
  override fun setUpdatesCount(count: Long) = Unit
  override fun setProgress(progress: ProgressData) = Unit
}

object NoStatistics : StatisticsManager {
  override val coroutineContext = EmptyCoroutineContext
  override suspend fun forcedDumpJBAnalytics() = Unit
  override suspend fun openEventLog() = Unit
  override fun reportProjectStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>) = Unit
  override fun reportServiceState(serviceManager: ServiceManager) = Unit
  override fun reportUserStates(accountManager: AccountManager) = Unit
  override fun event(event: Event, data: EventData) = Unit
  override fun event(event: Event, data: JsonObject) = Unit
}
