package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.ToolboxEntry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `the start returns the api and logs under the temporary home`() {
        val api = ToolboxEntry.startToolbox(arrayOf("--minimize"))
        assertNotNull(api)
        assertFalse(api!!.shouldExitAfterInit())
        assertTrue(logsDirectory.startsWith(StandardPaths.home))
        val log = (logsDirectory / "toolbox.log").readText()
        assertTrue(log.contains("Executable: "), log)
        assertTrue(log.contains("Services created"), log)
    }

    @Test
    fun `options are read by name and a value only after the program`() {
        val commandLine = CommandLine(arrayOf("toolbox", "--debug", "--wait-for-pid", "42", "--log-path"))
        assertTrue(commandLine.isDebug)
        assertFalse(commandLine.isInstallMode)
        assertEquals(42L, commandLine.waitForPid)
        assertEquals("", commandLine.customLogPath)
        assertTrue(commandLine.isLoggingEnabled)
        assertFalse(CommandLine(arrayOf("toolbox", "--no-logging")).isLoggingEnabled)
        assertEquals(0L, CommandLine(arrayOf("--wait-for-pid", "7")).waitForPid)
    }
}
