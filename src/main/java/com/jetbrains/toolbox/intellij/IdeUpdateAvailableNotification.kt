/*
 * Represents an IDE notification that offers an installed IDE an available update. It counts as
 * equal only to another such notification for the same remote item. To deliver it, it posts the
 * offered build and version to the IDE. When the IDE answers with the expected status, it records
 * a statistics event and starts the update in the application manager's coroutine scope. Its log
 * and display texts come from string tables that are decoded once, when the class or object is
 * loaded.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class IdeUpdateAvailableNotification(
  val applicationManager: ApplicationManager,
  local: LocalFeedItem,
  val update: InstallItem,
  val statisticsManager: StatisticsManager
) : IdeNotification(local) {

  /**
   * Two notifications are equal only if the base-class check passes and both offer an equal remote
   * item, so notifications that offer different builds to the same local IDE stay distinct.
   */
  override fun equals(other: Any?): Boolean {
    if (!super.equals(other)) return false
    val otherRemoteData = (other as? IdeUpdateAvailableNotification)?.update?.remoteItem
    return otherRemoteData == this.update.remoteItem
  }

  /**
   * Reusing the base hash keeps hashCode consistent with equals, because any two objects equal
   * here are also equal in the base class.
   */
  override fun hashCode(): Int {
    return super.hashCode()
  }


  override suspend fun doSendNotificationAndWait() {
    flowFlags()

    val remoteItem = update.remoteItem

    val notificationId = strings[11]
    val data = IntelliJApiUpdateNotification(remoteItem.build, remoteItem.version)

    // A null response ends the method with nothing logged and no update started.
    val response = postNotificationToIntelliJServer(local, notificationId, data) ?: return

    // Only a status equal to table entry 13 leads to the update; any other status is logged with
    // the IDE type and channel, and the method returns.
    if (response.status != strings[13]) {
      Logger.info(strings[2] + local.applicationType + " " + local.channelId + strings[5])
      return
    }

    // The update runs in a coroutine launched on applicationManager, so this method returns
    // without waiting for the statistics event, the log line or the updateApplication call.
    applicationManager.launch {
      val channelId = local.channelId
      val applicationType = local.applicationType
      // The event combines the update action, the tool type, the installed build as the source and
      // the offered remote build as the target.
      val ideUpdateEvent = EventAction.update + EventData.Tool(applicationType) + EventData.From(local.build) +
        EventData.To(remoteItem.build)
      statisticsManager.event(Counters.IdeIntegration.Notification, ideUpdateEvent)
      Logger.info(
        ApplicationUpdateStrings.UPDATE_LOG_PREFIX + applicationType + " " + channelId +
          ApplicationUpdateStrings.UPDATE_LOG_SUFFIX
      )
      applicationManager.updateApplication(applicationType, channelId)
    }
  }

  /**
   * Joins the channel, the installed item's name, build and full presentable name, and the offered
   * build, with table entries between them.
   */
  override fun toString(): String {
    val channelId = local.channelId
    val oldName = local.feedItem.name
    val oldBuild = local.feedItem.build
    val oldFullIdeName = local.feedItem.presentableFullNameAndVersionAndBuild
    val newBuild = update.remoteItem.build

    return strings[0] + channelId + strings[8] + oldName + strings[4] + oldBuild + strings[7] +
      oldFullIdeName + strings[12] + newBuild
  }

  companion object {

    // String table decoded once when the class is loaded.
    private val strings: Array<String> = decodeStrings()


    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      // Fills 14 slots from two encoded strings. The first chunk's length is preset in c, and
      // after each chunk one char, whose code is the next chunk's length, is skipped over before
      // that chunk is read.
      val decoded = arrayOfNulls<String>(14)
      var count = 0
      var encodedStrings = "\u0014S?\\o}T/L/Tx}T5L{Is}T\u0008g\u001E\u001Dt~T\"K:Su}\u0018a\u0001_\u000A\u0014S?\\o}T.E{\u0001_\u0001R\u0018aT:N;|\u0011\"O2S~|T#Z{Is}T\u0008g\u001E\u0001_\u0002m\u0003"
      var length = encodedStrings.length
      var c = 36
      var seed = 71
      var secondPart = false
      var index = -1

      while (true) {
        ++index
        val encodedString = encodedStrings.substring(index, index + c)
        val chars = toCharsForDecode(encodedString)
        decoded[count++] = decodeString(seed, chars)
        index += c
        // A position still inside the string holds the next chunk's length; at or past the end,
        // the current part is finished.
        if (index < length) {
          c = encodedStrings[index].code
          continue
        }
        if (secondPart) break
        // The table is stored in two parts, each decoded with its own seed.
        encodedStrings = "\u000Ar\u0001.\u0001.\u0010E\"N-\u001E\u000C(Q\$K%\u0006\u0008g\\7\u0004\u0010&El\u0008Q1I)\u001A\u001D`T"
        length = encodedStrings.length
        c = 2
        seed = 54
        secondPart = true
        index = -1
      }

      return decoded as Array<String>
    }


    /**
     * Only single-char chunks get an extra XOR with 51 before the positional key is applied.
     */
    private fun toCharsForDecode(s: String): CharArray {
      val chars = s.toCharArray()
      val length = chars.size
      if (length < 2) {
        chars[0] = (chars[0].code xor 51).toChar()
      }
      return chars
    }


    /**
     * Each char is XORed with the seed i and with a key chosen by its position mod 7; for example,
     * position 8 uses the key at index 1, which is 100. Interning lets equal decoded strings share
     * one instance.
     */
    private fun decodeString(i: Int, chars: CharArray): String {
      var length = chars.size
      var index = 0

      while (length > index) {
        val ir = when (index % 7) {
          0 -> 6
          1 -> 100
          2 -> 28
          3 -> 122
          4 -> 92
          5 -> 95
          else -> 51
        }
        chars[index] = (ir xor i xor chars[index].code).toChar()
        ++index
      }

      return String(chars).intern()
    }
  }
}

/**
 * Decodes a three-entry table in a single part with seed 13, using the same chunk-length and XOR
 * scheme as above but with its own keys.
 */
private object ApplicationUpdateStrings {
  // String table decoded once when the object is loaded.
  val strings: Array<String> = decodeStrings()

  @Suppress("UNCHECKED_CAST")
  private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(3)
    var count = 0
    val encodedStrings = ":zFAj8u:{Y\u0005\u007F\$u:zA\u0004>=\u007F~kEAv1c!NfLAl%~tgG\u0006>\u0019T_.H\u0006l5u~4\u0009\u0014n4qngG\u0006>\u0001*"
    val length = encodedStrings.length
    var c = 28
    var index = -1

    while (true) {
      ++index
      val encodedString = encodedStrings.substring(index, index + c)
      val chars = toCharsForDecode(encodedString)
      decoded[count++] = decodeString(13, chars)
      index += c
      if (index >= length) break
      c = encodedStrings[index].code
    }

    return decoded as Array<String>
  }


  private fun toCharsForDecode(s: String): CharArray {
    val chars = s.toCharArray()
    val length = chars.size
    if (length < 2) {
      chars[0] = (chars[0].code xor 29).toChar()
    }
    return chars
  }


  private fun decodeString(i: Int, chars: CharArray): String {
    var length = chars.size
    var index = 0

    while (length > index) {
      val ir = when (index % 7) {
        0 -> 23
        1 -> 3
        2 -> 36
        3 -> 108
        4 -> 19
        5 -> 93
        else -> 29
      }
      chars[index] = (ir xor i xor chars[index].code).toChar()
      ++index
    }

    return String(chars).intern()
  }

  /**
   * These must stay below strings, because object properties initialize in declaration order;
   * placed above it, they would index a table that is still null.
   */
  val UPDATE_LOG_PREFIX = strings[1]

  val UPDATE_LOG_SUFFIX = strings[0]
}
