/*
 * Starts external programs and inspects running processes. executeProcessAndWait runs a command to
 * the end and passes its merged output, decoded, to the log and a callback. It fails when the exit
 * code is non-zero. Forking without waiting is handed to ProcessesRunnerFork. The other methods
 * wait on a pid, or check whether a process runs inside, or was started from, given directories.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.processes.BYTES_BUFFER_SIZE
import com.jetbrains.toolbox.processes.CHAR_BUFFER_SIZE
import com.jetbrains.toolbox.processes.ProcessOutputDecoder
import com.jetbrains.toolbox.processes.ProcessRunnerEnvironment
import com.jetbrains.toolbox.processes.ProcessesRunnerFork
import com.jetbrains.toolbox.processes.ReadResult
import com.jetbrains.toolbox.processes.readAvailableByteBuffer
import com.jetbrains.toolbox.processes.readToEnd
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.file.Files
import java.util.concurrent.TimeUnit

object Processes {
  enum class RunAsMode { RunAsUser, RunAsAdministrator }

  fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: File? = null,
    additionalEnvironment: Map<String, String> = emptyMap(),
    runAsMode: RunAsMode = RunAsMode.RunAsUser,
  ) = ProcessesRunnerFork.forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, runAsMode)

  fun executeProcessAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File? = null,
    additionalEnvironment: Map<String, String> = emptyMap(),
    outputCallback: (String) -> Unit = {},
  ) {
    val builder = ProcessBuilder()
    ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)
    // Merging stderr into stdout lets one reader drain both, so the child cannot stall on a full
    // error pipe.
    builder.command(path.path, *arguments.toTypedArray()).directory(workingDir).redirectErrorStream(true)
    Logger.info("Running $path $arguments in $workingDir")
    val process = try {
      builder.start()
    } catch (e: Throwable) {
      errorResult("Cannot start $path: ${e.message}", e)
    }
    // Closing stdin at once gives the child end-of-file if it tries to read input.
    process.outputStream.close()
    val decoder = ProcessOutputDecoder(Charset.defaultCharset(), CharBuffer.allocate(CHAR_BUFFER_SIZE)) {
      Logger.debug("${path.name}: ${it.trimEnd()}")
      outputCallback(it)
    }
    val buff = ByteBuffer.allocate(BYTES_BUFFER_SIZE)
    // Polls while the process is alive, sleeping 10 ms whenever nothing is available. After exit
    // it drains what remains, then flushes the decoder.
    process.inputStream.use { input ->
      while (process.isAlive) {
        if (input.readAvailableByteBuffer(buff) == ReadResult.NEW_DATA_ARRIVED) decoder.decode(buff) else Thread.sleep(10)
      }
      while (input.readToEnd(buff) == ReadResult.NEW_DATA_ARRIVED) {
        decoder.decode(buff)
      }
      decoder.end(buff)
    }
    val exitCode = process.exitValue()
    Logger.info("$path ended with exit code $exitCode")
    // Output is read in full before the exit code is checked, so the callback sees all of it even
    // when the run fails.
    if (exitCode != 0) errorResult("$path $arguments ended with exit code $exitCode")
  }

  fun waitForPid(pid: Pid, timeoutMs: Long, log: Boolean) {
    if (log) Logger.info("Waiting for $pid")
    // Returns at once when no process has this pid. Otherwise it waits up to timeoutMs, and the
    // timed get throws if the process outlives that.
    val handle = ProcessHandle.of(pid.pid).orElse(null) ?: return
    handle.onExit().get(timeoutMs, TimeUnit.MILLISECONDS)
  }

  fun scanProcPidCwd(paths: List<String>): Boolean {
    val dirs = paths.map { File(it).canonicalFile.toPath() }
    // Reads the cwd link of each numeric /proc entry and skips links that cannot be read. It
    // returns true if any working directory lies under one of the canonical given paths.
    return File("/proc").listFiles { f -> f.name.all(Char::isDigit) }.orEmpty().any { proc ->
      val cwd = runCatching { Files.readSymbolicLink((proc / "cwd").toPath()) }.getOrNull()
      cwd != null && dirs.any { cwd.startsWith(it) }
    }
  }

  fun scanForProcessesFromPath(paths: List<String>): Boolean {
    val dirs = paths.map { File(it).canonicalFile.toPath() }
    // Matches on each process's executable path. A process whose command is not available counts
    // as no match.
    return ProcessHandle.allProcesses().anyMatch { p ->
      p.info().command().map { c -> dirs.any { File(c).toPath().startsWith(it) } }.orElse(false)
    }
  }
}
