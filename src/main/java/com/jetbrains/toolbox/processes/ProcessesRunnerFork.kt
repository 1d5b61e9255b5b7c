package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.Processes
import com.jetbrains.toolbox.Win32Integration
import com.jetbrains.toolbox.errorResult
import org.tinylog.kotlin.Logger
import java.io.File

internal object ProcessesRunnerFork {

  fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    runAs: Processes.RunAsMode,
  ) {
    Logger.info(messages[8] + path + messages[2] + arguments.joinToString(""))

    if (runAs == Processes.RunAsMode.RunAsAdministrator) {
      if (!OS.isWindows()) {
        errorResult(messages[17])
      }

      Logger.debug(messages[3] + path + " " + arguments + messages[12] + workingDir)
      Win32Integration.runProcessElevated(
        path,
        arguments,
        workingDir ?: path.getParentFile()
      )

      return
    }

    val processBuilder = ProcessBuilder()
    ProcessRunnerEnvironment.prepareUserEnvironment(processBuilder, additionalEnvironment)
    processBuilder.command(path.getPath(), *arguments.toTypedArray())
    processBuilder.directory(workingDir)

    processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
    processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD)
    processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)

    val process = try {
      processBuilder.start()
    } catch (e: Throwable) {
      Logger.error(e, messages[10] + path + messages[19] + arguments + messages[15] + e.message)
      errorResult(messages[14])
    }

    process.outputStream.close()
    val pid = process.pid()

    Logger.info(messages[11] + path + messages[1] + arguments + messages[16] + pid)

    val durationMs = 5000L
    val windowPollMs = 100L

    // now try to wait for pid or window creation
    var timeLeft = durationMs
    while (timeLeft >= 0) {
      if (OS.isWindows() && Win32Integration.processHasAtLeastOneVisibleWindow(pid)) {
        Logger.debug(messages[9] + pid)
        return
      }

      if (!pidExists(pid)) {
        Logger.warn(messages[13] + timeLeft + messages[21] + pid)
        return
      }

      Thread.sleep(windowPollMs)
      timeLeft -= windowPollMs
    }

    if (OS.isWindows()) {
      Logger.warn(messages[6] + timeLeft + messages[18] + pid)
    }
  }

  private fun pidExists(pid: Long): Boolean {
    return try {
      Processes.waitForPid(Pid(pid), 1, false)
      false
    } catch (_: Throwable) {
      true
    }
  }

  private val messages: Array<String>

  // the texts are kept encoded and decoded once when the object is created
  init {
    fun decodeString(i: Int, chunk: CharArray): String {
      for (n in chunk.indices) {
        val c = chunk[n]
        val key = when (n % 7) {
          0 -> i xor 35
          1 -> i xor 7
          2 -> i xor 22
          3 -> i xor 29
          4 -> i xor 35
          5 -> i xor 110
          else -> i xor 96
        }
        chunk[n] = (c.code xor key).toChar()
      }

      return String(chunk).intern()
    }
    fun toKeyChars(k: String): CharArray {
      val chunk = k.toCharArray()
      if (chunk.size < 2) {
        chunk[0] = (0x60 xor chunk[0].code).toChar()
      }
      return chunk
    }

    val s: Array<String> = Array(23) { "" }
    var dI = 0
    fun unpack(packed: String, firstLength: Int, i: Int) {
      var len = firstLength
      var p = 0
      while (true) {
        s[dI++] = decodeString(i, toKeyChars(packed.substring(p, p + len)))
        p += len
        if (p >= packed.length) break
        // every further entry is preceded by its length
        len = packed[p].code
        p++
      }
    }
    unpack("", 21, 60)
    unpack("", 8, 95)
    messages = s
  }
}
