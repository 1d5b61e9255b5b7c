/*
 * Sends application telemetry to JetBrainsAnalytics. Typed event methods build a payload, either
 * EventData pairs or a kotlinx.serialization JsonObject, and pass it to one of the two event
 * overloads, which both end in addEvent with the event's group id and id. Tool, project, service,
 * user and settings status reports skip event building and go straight to the matching add method
 * on the analytics object. A coroutine started at construction keeps the analytics enabled flag in
 * step with the statistics setting. Payload keys and some values come from a companion string
 * table that is built once when the class is loaded.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.Event
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.analytics.States
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.toJsonNode
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StatisticsManagerImpl(
  private val osIntegrationManager: OSIntegrationManager, settingsManager: SettingsManager,
  private val jetBrainsAnalytics: JetBrainsAnalytics
) : StatisticsManager {
  /**
   * SupervisorJob keeps a failing child coroutine from cancelling the scope, so the settings
   * collector in init is not cancelled by a sibling's failure; the work runs on the IO dispatcher.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

  init {
    //check if need to enable disable statistics to start or stop sending events
    launch {
      // Collects for the life of the scope. Each emitted settings value is compared with the
      // current flag, so enable runs only when the value actually changes and not on every
      // emission.
      settingsManager.settings.collect { settings ->
        val statisticsEnabled = settings.statistics.enabled
        if (jetBrainsAnalytics.enabled != statisticsEnabled) {
          jetBrainsAnalytics.enable(statisticsEnabled)
        }
      }
    }
  }

  /**
   * The log file is flushed before the forced send, so the send sees everything that was flushed.
   */
  override suspend fun forcedDumpJBAnalytics() {
    jetBrainsAnalytics.flushEventLogFile()
    jetBrainsAnalytics.forceSend()
  }

  /**
   * Flushing first means the file handed to the OS integration includes events that were still
   * pending.
   */
  override suspend fun openEventLog() {
    jetBrainsAnalytics.flushEventLogFile()
    osIntegrationManager.openEventLog(jetBrainsAnalytics.logFilePath)
  }

  fun event_activateToolboxWindow(): Unit = event(Counters.Performance.WindowActivated, EventData.empty)
  fun event_deactivateToolboxWindow(): Unit = event(Counters.Performance.WindowDeactivated, EventData.empty)

  fun event_SkipUpdate(
    tool: String,
    fromBuild: String,
    toBuild: String,
  ): Unit = event(
    Counters.ToolAction.SkipUpdate,
    EventData(
      strings[22] to tool,
      strings[34] to fromBuild,
      strings[50] to toBuild
    )
  )

  /**
   * The required fields are always written. Each Boolean becomes one of two table strings, not a
   * JSON boolean. result and patch are added only when non-null, so a missing value leaves the key
   * out instead of writing a JSON null.
   */
  fun event_UpdateTool(
    stage: String,
    id: String,
    tool: String,
    fromBuild: String,
    toBuild: String,
    result: String? = null,
    isUpdateAll: Boolean = false,
    isAutoUpdate: Boolean = false,
    patch: String? = null,
  ) {
    val data = buildJsonObject {
      put(strings[51], id)
      put(strings[22], tool)
      put(strings[52], stage)
      put(strings[34], fromBuild)
      put(strings[50], toBuild)
      put(strings[54], if (isUpdateAll) strings[14] else strings[26])
      put(strings[4], if (isAutoUpdate) strings[14] else strings[26])

      result?.let { put(strings[23], it.toJsonNode()) }

      patch?.let {
        put(strings[27], it.toJsonNode())
      }
    }
    event(Counters.ToolAction.Update, data)
  }

  /**
   * Reported under Counters.ToolAction.Reinstall. The build keys and the update-all key differ
   * from those in event_UpdateTool, so the two payloads do not share those fields.
   */
  fun event_UpdateLocalTool(
    stage: String,
    id: String,
    tool: String,
    oldBuild: String,
    newBuild: String,
    isUpdateAll: Boolean,
    result: String? = null
  ) {
    val data = buildJsonObject {
      put(strings[51], id)
      put(strings[22], tool)
      put(strings[52], stage)
      put(strings[38], oldBuild)
      put(strings[58], newBuild)
      put(strings[15], if (isUpdateAll) strings[14] else strings[26])

      result?.let { put(strings[23], it.toJsonNode()) }
    }
    event(Counters.ToolAction.Reinstall, data)
  }


  /**
   * Uses the same Update counter as event_UpdateTool and tells the two apart by a fixed table
   * value. The running Build.version is recorded alongside the supplied build. Here the result
   * goes under a different key than in the tool events.
   */
  fun event_UpdateSelf(
    stage: String,
    id: String,
    build: String,
    result: String? = null,
    isAutoUpdate: Boolean = false
  ) {
    val data = buildJsonObject {
      put(strings[51], id)
      put(strings[10], strings[43])
      put(strings[52], stage)
      put(strings[42], if (isAutoUpdate) strings[2] else strings[29])
      put(strings[5], Build.version)
      put(strings[41], build)
      result?.let { put(strings[8], it.toJsonNode()) }
    }
    event(Counters.ToolAction.Update, data)
  }

  fun event_DowngradeTool(
    stage: String,
    id: String,
    tool: String,
    fromBuild: String,
    toBuild: String,
    result: String? = null,
  ) {
    val data = buildJsonObject {
      put(strings[51], id)
      put(strings[22], tool)
      put(strings[52], stage)
      put(strings[34], fromBuild)
      put(strings[50], toBuild)
      result?.let { put(strings[23], it.toJsonNode()) }
    }
    event(Counters.ToolAction.Downgrade, data)
  }

  fun event_InstallTool(
    stage: String,
    id: String,
    tool: String,
    build: String,
    result: String? = null,
  ) {
    val data = buildJsonObject {
      put(strings[51], id)
      put(strings[22], tool)
      put(strings[52], stage)
      put(strings[44], build)
      result?.let { put(strings[23], it.toJsonNode()) }
    }
    event(Counters.ToolAction.Install, data)
  }

  /**
   * Unlike the JSON builders, EventData takes manuallyInstalled as a raw Boolean value.
   */
  fun event_UninstallTool(
    tool: String,
    build: String,
    result: String,
    manuallyInstalled: Boolean
  ): Unit = event(
    Counters.ToolAction.Uninstall,
    EventData(
      strings[22] to tool,
      strings[44] to build,
      strings[20] to result,
      strings[30] to manuallyInstalled
    )
  )

  fun event_RollbackTool(tool: String, fromBuild: String, toBuild: String, result: String): Unit = event(
    Counters.ToolAction.Rollback,
    EventData(
      strings[22] to tool,
      strings[20] to result,
      strings[34] to fromBuild,
      strings[50] to toBuild
    )
  )

  /**
   * The parameter named event shadows the method, so this.event makes it explicit that the member
   * overload is the one called.
   */
  fun event_ExtensionUsage(host: String, event: Event, protocol: String?, action: String?, isSuccessful: Boolean) {
    val data = buildJsonObject {
      put(strings[19], host)
      put(strings[46], if (isSuccessful) strings[14] else strings[26])
      action?.let { put(strings[25], it.toJsonNode()) }
      protocol?.let { put(strings[6], it.toJsonNode()) }
    }
    this.event(event, data)
  }

  /**
   * These report methods only delegate and never pass through the event overloads.
   */
  fun event_ToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>): Unit =
    jetBrainsAnalytics.addToolsStatuses(localEntries)

  override fun reportProjectStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>): Unit =
    jetBrainsAnalytics.addProjectsStatuses(projectEntries);

  override fun reportServiceState(serviceManager: ServiceManager): Unit =
    jetBrainsAnalytics.addServiceState(serviceManager)

  override fun reportUserStates(accountManager: AccountManager): Unit = jetBrainsAnalytics.addUserStates(accountManager)

  fun onSettingsChange(newSettings: SelfSettings, oldSettings: SelfSettings) =
    jetBrainsAnalytics.addSettingsStates(newSettings, oldSettings)


  /**
   * Emits FleetAvailable at most once per call, and only when at least one entry's applicationType
   * equals the table string. An empty list falls through to Unit and sends nothing.
   */
  fun event_FleetAvailable(remoteEntries: List<ApplicationManagerModelRemoteEntry>) = when {
    remoteEntries.any { it.applicationType == strings[16] } -> event(States.Common.FleetAvailable, EventData.empty)
    else -> Unit
  }


  /**
   * EventData is sent by wrapping its data map in a JsonObject, so both overloads reach addEvent
   * with the same shape.
   */
  override fun event(event: Event, data: EventData) =
    jetBrainsAnalytics.addEvent(event.group.id, event.id, JsonObject(data.data))

  override fun event(event: Event, data: JsonObject) =
    jetBrainsAnalytics.addEvent(event.group.id, event.id, data)

  /**
   * Both whatsNew overrides just forward to the interface's default implementations.
   */
  override fun whatsNew(
    action: EventAction,
    generator: EventGenerator,
    item: ApplicationManagerModelRemoteFeedItem,
    source: EventSource?
  ) = super.whatsNew(action, generator, item, source)

  override fun whatsNew(
    action: EventAction,
    generator: EventGenerator,
    name: String,
    source: EventSource?
  ) = super.whatsNew(action, generator, name, source)

  fun logPerformance(cpuOnly: Boolean = false, onQuit: Boolean = false) {
    jetBrainsAnalytics.logPerformance(cpuOnly, onQuit)
  }

  /**
   * strings is filled when the companion is initialised, before any event method can read it.
   * Every strings[i] used above must be below 59.
   */
  private companion object {
    // String table, decoded once when the class is loaded.
    private val strings: Array<String> = decodeStrings()

    /**
     * Walks length-prefixed segments. The first block starts with key 76 and a first segment
     * length of 1. Trace: position goes from -1 to 0, segment [0,1) is decoded, position moves to
     * 1, and the char there gives the next length. Once the first blob runs out, the second blob
     * is decoded with key 16 and a first length of 17. The loop stops when that blob runs out.
     */
    private fun decodeStrings(): Array<String> {
      // Both blocks share this array, so together they must produce at most 59 segments, or
      // count++ will index past the end.
      val table = arrayOfNulls<String>(59)
      var count = 0
      var blob = "6\u00016\u0004\u0000Re,\u00016\u000A\u0000Re,\u0008)R\u0000St\u000E\u0002Rc187B7Bc046X\u0008\u0011U~72:Y\u000D\u00016\u0007\u000ERe 24S\u00016\u0006\u0015Fc\$8-\u00016\u00016\u00016\u0004\u0015Ud&\u000B\u0008TD398B\u0004f}/\u00016\u00016\u00016\u0004\u0009Hb7\u0006\u0012Sp7(*\u00016\u0004\u0015H~/\u0006\u0013Bb61-\u00016\u0006\u0000De*27\u0005\u0007F}08\u0005\u0011Fe 5\u00016\u0006\u000CF\u007F6<5"
      var key = 76
      var length = blob.length
      var segmentLength = 1
      var position = -1
      while (true) {
        position++
        table[count++] = decode(key, toChars(blob.substring(position, position + segmentLength)))
        position += segmentLength
        // The char right after a segment holds the length of the next segment as its code value.
        if (position < length) {
          segmentLength = blob[position].code
          continue
        }
        // Key 16 is only set for the second block, so this break stops the loop after both blocks
        // are done.
        if (key == 16) {
          break
        }
        // the second block is decoded with another key
        blob = "P\u001A#j`i\u0006D2#lud\u0006Q\u001E)\u0001j\u0001j\u0001j\u0004[\u0009\"r\u0001j\u0001j\u0001j\u0008R\u0017)]tl\u0006Y\u0001j\u0001j\u000AS\u001E:Idw\u0019T\u0014#\u0007I\u0009\$xf`\u0018\u0004N\u001E!y\u0005_\u000E\$se\u0001j\u0007N\u000E.|dv\u0019\u0001j\u0001j\u0001j\u0002I\u0014\u0002T\u001F\u0005N\u000F,xd\u0001j\u0009H\u000B)~u`+Q\u0017\u0001j\u0001j\u0001j\u0008S\u001E:]tl\u0006Y"
        length = blob.length
        segmentLength = 17
        position = -1
        key = 16
      }
      // The cast does not check each element, so every index read later relies on that slot having
      // been filled.
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    /**
     * Only single-character segments get an extra xor with 0x7a before decode; longer segments
     * pass through unchanged. A zero-length text would fail at chars[0].
     */
    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7a).toChar()
      }
      return chars
    }

    /**
     * Each char is xored with key xor a mask chosen by index mod 7. For example, index 9 gives 9
     * mod 7 = 2, so mask 93, and with key 76 the char is xored with 17. intern returns the pooled
     * instance of the result.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 45
          1 -> 107
          2 -> 93
          3 -> 15
          4 -> 17
          5 -> 21
          else -> 122
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
