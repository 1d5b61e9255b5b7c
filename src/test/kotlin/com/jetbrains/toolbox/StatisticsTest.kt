/*
 * Starts the whole program with statistics off, sends window and settings events, and checks the
 * events.log file and a StatsCollector stub in three phases. Statistics are turned on, then the
 * collector is made reachable, then statistics are turned off again. STATISTICS_URL_PROPERTY first
 * names an address where no collector answers, so dumped events stay in the log. It then names the
 * collector's config document, so a dump sends them and empties the log. The finally block stops
 * the collector and restores the settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.StatisticsSettings
import com.jetbrains.toolbox.entry.ToolboxEntry
import com.jetbrains.toolbox.interop.cef.ToolboxServices
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import statscollector.StatsCollector

class StatisticsTest {
    private val collector = StatsCollector().start()
    private val eventLog = logsDirectory / "events.log"

    /**
     * Each record as "group/event", e.g. "performance/window.activated".
     */
    private fun events() = collector.records.map { it.jsonObject.let { r -> "${r["group"]!!.jsonPrimitive.content}/${r["event"]!!.jsonPrimitive.content}" } }

    /** Polls [done] for up to five seconds, doing [step] before each look. */
    private fun await(step: () -> Unit = {}, done: () -> Boolean) {
        // Up to 50 tries at 100 ms, then a final assert that fails with the last state.
        repeat(50) { step(); if (done()) return; Thread.sleep(100) }
        assertTrue(done())
    }

    @Test
    fun `events and performance reach the event log and the collector only while the settings allow statistics`() {
        eventLog.delete()
        System.setProperty(STATISTICS_URL_PROPERTY, "http://127.0.0.1:1/config.xml")
        val services = ToolboxEntry.startToolbox(arrayOf()) as ToolboxServices
        val settings = services.settingsManager.settings
        // Blocks until the buffered analytics have been dumped.
        val dump = { runBlocking { services.statisticsManager.forcedDumpJBAnalytics() } }
        try {
            // off (the default): nothing written, nothing sent
            services.openWindow()
            settings.update { it.copy(autostart = false) }
            // Gives the settings change time to be handled before the dump.
            Thread.sleep(300)
            dump()
            assertTrue(!eventLog.exists() || eventLog.readText().isBlank())

            // on: the window and a settings change reach the log; kept there while the collector cannot be reached
            settings.update { it.copy(statistics = StatisticsSettings(enabled = true)) }
            // openWindow is repeated on each try so that an activation after the setting took
            // effect is recorded.
            await({ services.openWindow(); dump() }) { eventLog.exists() && "window.activated" in eventLog.readText() }
            settings.update { it.copy(autostart = true) }
            await(dump) { SETTINGS_AUTORUN_FIELD in eventLog.readText() }
            // Adds the memory and cpu performance events while the collector still cannot be
            // reached.
            services.statisticsManager.logPerformance()

            // the collector named by the config document takes them, and the log lets them go
            System.setProperty(STATISTICS_URL_PROPERTY, collector.configUrl)
            dump()
            assertTrue(events().containsAll(listOf("performance/window.activated", "settings/$SETTINGS_AUTORUN_FIELD",
                "performance/memory", "performance/cpu")), "${events()}")
            // Events that were sent leave the log.
            assertTrue(eventLog.readText().isBlank())

            // turned off: the recording stops
            settings.update { it.copy(statistics = StatisticsSettings(enabled = false)) }
            var sent = -1
            // Finishes once two looks in a row see the same record count, so nothing more arrives;
            // sent keeps that count.
            await({ services.openWindow(); dump() }) { (collector.records.size == sent).also { sent = collector.records.size } }
            val logged = eventLog.readText()
            settings.update { it.copy(autostart = false) }
            services.openWindow()
            Thread.sleep(300)
            dump()
            assertEquals(sent, collector.records.size)
            // Neither the collector nor the log may grow once statistics are off.
            assertEquals(logged, eventLog.readText())
        } finally {
            collector.stop()
            // Restores autostart and turns statistics off, since these settings are not per test.
            settings.update { it.copy(autostart = true, statistics = StatisticsSettings(enabled = false)) }
        }
    }
}
