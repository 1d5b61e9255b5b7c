/*
 * Starts the program inside this JVM, then in separate JVMs that run example.LauncherExampleKt,
 * each with its own HOME. Each test reads the log left under that home's
 * .local/share/toolbox/logs. The last test only parses command lines with CommandLine.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.ToolboxEntry
import java.io.File
import java.nio.file.Files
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
        // The test home is temporary, so the logs must lie under it.
        assertTrue(logsDirectory.startsWith(StandardPaths.home))
        val log = (logsDirectory / "toolbox.log").readText()
        assertTrue(log.contains("Executable: "), log)
        assertTrue(log.contains("Services created"), log)
    }

    /** Starts the example in a JVM of its own with [options], under a new home that holds its output too. */
    private fun startExample(vararg options: String): Pair<Process, File> {
        val home = Files.createTempDirectory("home").toFile()
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Uses this JVM's classpath; input comes from /dev/null, and stdout and stderr both go to
        // home/output.
        val process = ProcessBuilder(java, *options, "-cp", System.getProperty("java.class.path"), "example.LauncherExampleKt")
            .redirectInput(File("/dev/null")).redirectErrorStream(true).redirectOutput(home / "output")
            .apply { environment()["HOME"] = home.path }.start()
        return process to home
    }

    @Test
    fun `the log keeps a failed start's lines and a stop's performance lines`() {
        val logFile = ".local/share/toolbox/logs/toolbox.log"
        // An unknown os.name makes the start fail with IllegalStateException; the process is still
        // expected to exit with 0 and leave the failure in its log.
        val (failed, failedHome) = startExample("-Dos.name=Haiku")
        assertEquals(0, failed.waitFor())
        val failedLog = (failedHome / logFile).readText()
        assertTrue(failedLog.contains("IllegalStateException"), failedLog)

        val (running, home) = startExample()
        // Waits until the running example has logged that its services exist.
        eventually { (home / logFile).exists() && (home / logFile).readText().contains("Services created") }
        // The memory line checked below is expected from the stop that follows destroy.
        running.destroy()
        running.waitFor()
        val log = (home / logFile).readText()
        assertTrue(log.contains("Memory: max heap"), log)
        val output = (home / "output").readText()
        // Nothing may report a logger error on stdout or stderr.
        assertFalse(output.contains("LOGGER ERROR"), output)
    }

    @Test
    fun `options are read by name and a value only after the program`() {
        // The first element is the program name. --log-path has no value after it, which gives an
        // empty path.
        val commandLine = CommandLine(arrayOf("toolbox", "--debug", "--wait-for-pid", "42", "--log-path"))
        assertTrue(commandLine.isDebug)
        assertFalse(commandLine.isInstallMode)
        assertEquals(42L, commandLine.waitForPid)
        assertEquals("", commandLine.customLogPath)
        assertTrue(commandLine.isLoggingEnabled)
        assertFalse(CommandLine(arrayOf("toolbox", "--no-logging")).isLoggingEnabled)
        // Without a leading program name, --wait-for-pid sits in the program's place, so its value
        // is ignored and 0 results.
        assertEquals(0L, CommandLine(arrayOf("--wait-for-pid", "7")).waitForPid)
    }
}
