/*
 * Declares the statistics contract, run as a coroutine scope: events, state reports for projects,
 * services and accounts, and forced analytics dumps. The whatsNew helpers join the action, the
 * tool or name, and the generator and source into one WhatsNew action event.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.Event
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

interface StatisticsManager : CoroutineScope {
  suspend fun forcedDumpJBAnalytics()

  suspend fun openEventLog()

  fun reportProjectStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>)

  fun reportServiceState(serviceManager: ServiceManager)

  fun reportUserStates(accountManager: AccountManager)

  fun event(event: Event, data: EventData)

  fun event(event: Event, data: JsonObject)

  /**
   * Records the item's application type as the tool and its build as the target.
   */
  fun whatsNew(action: EventAction, generator: EventGenerator, item: ApplicationManagerModelRemoteFeedItem, source: EventSource?) =
    event(Counters.WhatsNew.Action, action + EventData.Tool(item.applicationType) + EventData.To(item.build) + whatsNewData(generator, source))

  fun whatsNew(action: EventAction, generator: EventGenerator, name: String, source: EventSource?) =
    event(Counters.WhatsNew.Action, action + EventData("name" to name) + whatsNewData(generator, source))

  /**
   * A null source puts a null source name into the data.
   */
  private fun whatsNewData(generator: EventGenerator, source: EventSource?) =
    EventData("generator" to generator.name, "source" to source?.name)
}
