/*
 * Launches an external program and returns without waiting for it to exit. In RunAsAdministrator
 * mode the launch goes through Win32Integration. Otherwise a ProcessBuilder runs it with the
 * prepared user environment, its output discarded and its stdin closed. After the start, a loop
 * polls every 100 ms for about 5 s until the process shows a visible window (Windows only) or its
 * pid looks gone. The log and error texts come from messages, which init fills once from two
 * packed strings.
 */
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
    Logger.info(messages[8] + path + messages[2] + arguments.joinToString(" "))

    if (runAs == Processes.RunAsMode.RunAsAdministrator) {
      // Elevation is supported only on Windows, so other hosts reach errorResult before any launch
      // is attempted.
      if (!OS.isWindows()) {
        errorResult(messages[17])
      }

      Logger.debug(messages[3] + path + " " + arguments + messages[12] + workingDir)
      // When no workingDir is given, the executable's own folder is used; the elevated path
      // returns right away, with no window polling.
      Win32Integration.runProcessElevated(
        path,
        arguments,
        workingDir ?: path.parentFile
      )

      return
    }

    val processBuilder = ProcessBuilder()
    // The environment is prepared on the builder before the command and directory are set, and
    // additionalEnvironment is passed in to be added.
    ProcessRunnerEnvironment.prepareUserEnvironment(processBuilder, additionalEnvironment)
    processBuilder.command(path.path, *arguments.toTypedArray())
    processBuilder.directory(workingDir)

    // Output and error are discarded so the child can never block on a pipe nobody reads; stdin
    // stays a pipe only so it can be closed below, giving the child end of input.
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
    // The check runs while timeLeft >= 0, so with 5000 and 100 it runs 51 times (5000, 4900 … 0)
    // and a full timeout leaves timeLeft at -100, the value logged below.
    while (timeLeft >= 0) {
      if (OS.isWindows() && Win32Integration.processHasAtLeastOneVisibleWindow(pid)) {
        Logger.debug(messages[9] + pid)
        return
      }

      // Off Windows only an exit ends the loop early, so a process that keeps running always takes
      // the full wait and logs nothing.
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

  /**
   * waitForPid is called with a limit of 1: a normal return counts as the pid being gone, and any
   * exception counts as the pid still existing.
   */
  private fun pidExists(pid: Long): Boolean {
    return try {
      Processes.waitForPid(Pid(pid), 1, false)
      false
    } catch (_: Throwable) {
      true
    }
  }

  /**
   * Holds the 23 entries that init fills, read by fixed index.
   */
  private val messages: Array<String>

  // the texts are kept encoded and decoded once when the object is created
  init {
    // Each char is XORed in place with i XORed with one of seven constants, picked by its position
    // mod 7. The result is interned.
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
    // A one-char entry gets one more XOR with 0x60 before the position-based decoding.
    fun toKeyChars(k: String): CharArray {
      val chunk = k.toCharArray()
      if (chunk.size < 2) {
        chunk[0] = (0x60 xor chunk[0].code).toChar()
      }
      return chunk
    }

    val s: Array<String> = Array(23) { "" }
    var dI = 0
    // The first entry's length comes from firstLength, and each later entry is prefixed by one
    // char whose code is its length. dI is shared, so the second call keeps filling from where the
    // first stopped.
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
    unpack("R\u0010?LCUwr=m\\_Lz<(l\u001B\u0011?LCUwr=m\\_Lz<(l\u0001\u000A\u001BLOKSk;2x\u001BKR?38rRDHl&.~OES%r\u0001R\u0001R)QT\u000AVv<8pL\u000ANyr(w^\u000AQm=?zHY\u0001~4(zI\u000AUw7|hZCU3r\u0001R\u0009LOKSk;2x\u001B&^\u001B]Hq63h\u001BEG?&4z\u001BZSp19lH\u000AHlr/wT]O3r,v_\u000A\u000D\\ZDOp&|lOKSkr\u0008LOKSk78?\u0004?RD\u0001\u0019KSO\u0001o 3|^YR?72{^N\u0001z3.sB\u0006\u0001", 1, 60)
    unpack("?9',\u0013E\u001F\u000F,(0\u0008\u0011K\u0014=i2\u000E^\\\u0019+:\u0002Fx\u0006Px9+\u0018\u0011..-',\u0015_X\\9:b\u001DUR\u00156 1\u0008C^\u00087;b\u000B^M\u0017+i-\u0012]F\\7'b+XQ\u00187>1\u000E\\5:b\u0010TY\u0008ti2\u0015U\u001F\u0010\\/ 6\u0014\u0011^\u000E?</\u0019_K\u000Fx\u00011\u001F\\5:b\u001ETY\u0013*,b\u0008YZ\\/(+\u0008\u0011Z\u0012<,&P\u0011O\u0015<i\u00011", 24, 95)
    messages = s
  }
}
