/*
 * Removes locally installed applications of one application type, then connects the Datalore
 * service through ServiceManager. It first waits for local detection to finish, so it filters the
 * detected list. Uninstall and connect errors are only logged. The log texts and the type to match
 * come from dataloreMessages, an array decoded once from two packed strings.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import org.tinylog.kotlin.Logger

/**
 * Uninstalls the matching locally installed applications and connects the Datalore service instead.
 */
// TODO: remove in 1.25
@Deprecated("Remove in 1.25")
internal suspend fun migrateDatalore(
  serviceManager: ServiceManager,
  applicationManager: ApplicationManager,
  localApplications: LocalApplications,
  snackbarManager: SnackbarManager,
  uiGlobalState: UIGlobalState,
) {
  // Without this wait, localItems could still hold its value from before detection, and installed
  // applications would be missed.
  localApplications.awaitInitialDetection()

  val oldApplications = localApplications.localItems.value.filter { localApp -> localApp.applicationType == dataloreMessages[7] }

  // With nothing to uninstall, the function returns before connecting, so the service is connected
  // only when old applications were found.
  if (oldApplications.isEmpty()) {
    Logger.info(dataloreMessages[4])
    return
  }

  Logger.info(dataloreMessages[3] + oldApplications.joinToString())

  // One try wraps the whole loop, so the first failed uninstall skips the remaining applications.
  // The connect below still runs.
  try {
    for (app in oldApplications) {
      applicationManager.uninstallApplication(app.applicationType, app.channelId)
    }
  } catch (error: Throwable) {
    Logger.error(error, dataloreMessages[0] + error.message)
  }

  Logger.info(dataloreMessages[5])

  try {
    // A failed connect is logged and not rethrown, so the caller cannot tell whether the migration
    // finished.
    serviceManager.connect(dataloreMessages[6], DataloreServiceConfig())
  } catch (error: Throwable) {
    Logger.error(error, dataloreMessages[2])
  }
}

// the texts are kept encoded and decoded once when the file class is initialized
private val dataloreMessages: Array<String> = run {
  // Uses the same in-place XOR scheme as the process runner, with its own seven constants picked
  // by position mod 7. The key passed in is i.
  fun decodeString(i: Int, chunk: CharArray): String {
    for (n in chunk.indices) {
      val c = chunk[n]
      val key = when (n % 7) {
        0 -> i xor 96
        1 -> i xor 2
        2 -> i xor 3
        3 -> i xor 75
        4 -> i xor 88
        5 -> i xor 92
        else -> i xor 106
      }
      chunk[n] = (c.code xor key).toChar()
    }

    return String(chunk).intern()
  }
  fun toKeyChars(k: String): CharArray {
    val chunk = k.toCharArray()
    // Only one-char entries get the extra XOR with 0x6a.
    if (chunk.size < 2) {
      chunk[0] = (0x6a xor chunk[0].code).toChar()
    }
    return chunk
  }

  val s: Array<String> = Array(8) { "" }
  var dI = 0
  // The first entry's length comes from firstLength, and each later one is prefixed by one char
  // holding its length. dI carries over between calls, so the second string's entries follow those
  // of the first in the 8-slot array.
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
  unpack("\u0004ZV[\u0007\u0000>p\\\\\u000F\u000D\u000E5?Y\u0013\u001A\u0018\u001C)pEV\u0009\u000DL4?F\u0013\u001A\u0004\u0000z%\\Z\u0015\u001B\u0018;<^V\u001FRL\u0001\u0017&\u0004ZV[\u0006\u0003.5P\\\u0014\u0003L)5@E\u0012\u000B\u0009z'S@[\u0006\u0003.pQ\\\u0015\u0006\u00099\$WW9\u001D[T\u0009\u0009\u00183>U\u0013\u000F\u0000\u0009z?^W[\u0006\u0003.5P\\\u0014\u0003L; B@[\u001C\u0003z\$ZV[\u0006\u0003.5P\\\u0014\u0003L)5@E\u0012\u000B\u0009`p\u001F\u001E]\u0013\u0014\u0004\u0008z>]G\u001E\u000A\u00035;\u0012R\u000B\u0018\u001Fz\$]\u0013\u0016\u0001\u000B(1FVF\u0004ZV[\u0007\u0000>p\\\\\u000F\u000D\u000E5?Y\u0013\u001A\u0018\u001C)pSA\u001EH\u001949\\@\u000F\u0009\u000065V\u0008[\u000B\u00034>WP\u000F\u0001\u0002=pF[\u001EH\u00025\$WQ\u0014\u0007\u0007z#WA\u000D\u0001\u000F?", 48, 48)
  unpack("C :cw~HF<\u000DC :cw~HF<cgea", 9, 77)
  s
}
