/*
 * Sends an update notice for an installed IDE through postNotificationToIntelliJServer and, if the
 * reply carries the expected status, starts a coroutine that records an analytics event, waits on
 * the process id from the reply and then activates the application again. The texts it logs and
 * posts are built once, when the companion is first used, by XORing encoded strings with a key and
 * a seven-entry salt table. doSendNotificationAndWait returns once the reply is handled, while the
 * waiting and activation run later on applicationManager's coroutine scope.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.Processes
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotificationResponse
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Tells a running IDE that an update is available and, once the IDE has agreed to restart,
 * waits for its old process to exit and activates it again.
 */
internal class IdeRestartAvailableNotification(
  val applicationManager: ApplicationManager,
  local: LocalFeedItem,
  val actual: RemoteFeedItem,
  val statisticsManager: StatisticsManager
) : IdeNotification(local) {

  override suspend fun doSendNotificationAndWait() {
    val information = IntelliJApiUpdateNotification(build = actual.build, version = actual.version)
    // A null reply ends the call here, with nothing logged or recorded.
    val response: IntelliJApiUpdateNotificationResponse =
      postNotificationToIntelliJServer(local, texts[6], information) ?: return
    /**
     * any status other than the expected one is only logged
     */
    if (response.status != texts[9]) {
      Logger.info(texts[1] + local.applicationType + " " + local.channelId + texts[7])
      return
    }
    /**
     * the IDE agreed to restart:
     * 1. We record the event of the restart to analytics
     * 2. We wait for the previous IDE process to exit
     * 3. We activate it
     */
    applicationManager.launch {
      statisticsManager.event(
        Counters.IdeIntegration.Notification,
        EventAction.restart + EventData.Tool(local.applicationType) +
          EventData.From(local.build) + EventData.To(actual.build)
      )
      Logger.info(launchTexts[1] + response.pid + launchTexts[0] + local.applicationType + " " + local.channelId)
      // activateApplication runs only after this call returns, so the relaunch never starts before
      // waitForPid has finished with the old process id.
      Processes.waitForPid(Pid(response.pid), 10000, false)
      applicationManager.activateApplication(
        local.applicationType, local.channelId, null
      )
    }
  }

  override fun toString(): String {
    return texts[5] + toDebugMessage(local)
  }

  companion object {
    // Texts used by the notification itself, stored encoded in two parts.
    private val texts: Array<String> = run {
      // Each chunk's length is stored as the code of the character just before it, and the first
      // length is given by chunkLength. For example, with 0x11 = 17 the first chunk is positions 0
      // to 16 and position 17 holds the next length; offset++ then skips that length character.
      // All ten results come from the two encoded strings together.
      val result = Array(10) { "" }
      var count = 0
      var encoded = "\u0010\u000B#n\\xR\u0010\u000B#n\\xR\u0010\u000B#\u000BoC}7\u0010'\u000B\u001DIhc\u0001v\u0001v\u0001v"
      var length = encoded.length
      var chunkLength = 0x11
      var key = 25
      var offset = -1
      var lastPart = false
      while (true) {
        offset++
        result[count++] = decode(key, unmask(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = encoded[offset].code
          continue
        }
        // After the first string is used up, the loop runs once more over the second string with
        // key 30 and first length 0x12, then stops.
        if (lastPart) break
        encoded = "hDz0\u0017 \u000C\u001AOf0\u001F1\u001D\u001AUfd\u0011HDz0\u0017 \u000C\u0017@\u007F%\u001F>\u0019XMl\u0018\u001AVh7V6\u001DYM`*\u00136XXX)0\u001E7XseL\u0001q\u0008[Bj!\u0006&\u001D^"
        length = encoded.length
        chunkLength = 0x12
        key = 30
        offset = -1
        lastPart = true
      }
      result
    }

    // Texts used by the coroutine launched after a successful restart reply.
    private val launchTexts: Array<String> = run {
      val result = Array(3) { "" }
      var count = 0
      // The three results come from one string with the same length-prefixed layout, always
      // decoded with key 25.
      val encoded = "Q27L\"i\u0006\u0005jx\u0018/t\u0001Q5,\u000D5e\u0006\u001F!x\u001C&'1\u0018.\u007F\u0008Q 7\u001Ege\u0007\u0014f\u0011(\u00021\u001F\u0003);\u00094bO\u0001*"
      val length = encoded.length
      var chunkLength = 0x18
      var offset = -1
      while (true) {
        offset++
        result[count++] = decodeLaunch(25, unmaskLaunch(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) break
        chunkLength = encoded[offset].code
      }
      result
    }

    /**
     * Only a chunk shorter than two characters is changed, XORed with 0x66 before decode sees it.
     */
    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x66).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key xor salt, where the salt is picked by index % 7. For key 25
     * at index 8, the salt is 63 and the mask is 25 xor 63 = 38.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 36
          1 -> 63
          2 -> 23
          3 -> 90
          4 -> 104
          5 -> 76
          else -> 102
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      // intern() returns the shared pooled instance of the decoded text.
      return String(chars).intern()
    }

    /**
     * This works like unmask, with 0x76 in place of 0x66.
     */
    private fun unmaskLaunch(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x76).toChar()
      }
      return chars
    }

    /**
     * This has the same scheme as decode, with its own salt table.
     */
    private fun decodeLaunch(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 104
          1 -> 95
          2 -> 65
          3 -> 117
          4 -> 94
          5 -> 8
          else -> 118
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
