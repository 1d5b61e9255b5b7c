/*
 * Publishes desktop notifications and launcher-entry badge and progress updates over the D-Bus
 * session bus. Every bus name, path, interface, member, hint and log prefix is read by index from
 * a companion string table. That table is decoded once when the class loads, so the table-building
 * init block must run before the one that fills the public constants. Info and error messages go
 * through showNotification, which calls Notify on a remote object and keeps the returned id for
 * the next call. setUpdatesCount and setProgress pack their properties into a single signal, and
 * bus failures are logged rather than thrown to callers.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.kotlin.Logger

class NotificationsLinux : Notifications {
  companion object {
    @JvmField
    val NOTIFICATIONS_PATH: String
    @JvmField
    val NOTIFICATIONS_INTERFACE: String
    const val NOTIFICATION_TIMEOUT = 5000

    private val linuxStrings: Array<String>

    init {
      // Sized for 20 entries, so the two blobs together must yield no more parts than that.
      val linuxStringsLocal = Array(20) { "" }
      var count = 0
      var blob = "\u0004N/embn(Uzza-wg@zgf6i!H9h}+o)\u001Bz\u0005\$N/g}\u0006\u0012Q>h}'\u001D(S='o0e\"E?zb6o7\u000F\u0014f}+f.B;}`-n4\u000D#D)b}-pjD4}{;\u00107S5n{'s4\u000C,`z+b+D\u001D&Q*e`!a3H5g3m/3N5ek-xiE?zb6o7\u00087S5n{'s4\u00064@!z\u007F?!\$N7'j#n(O3jh..\u0012O3}plL&T4ja'r\u0002O.{p"
      var length = blob.length
      var partLength = 31
      var index = -1
      var key = 63
      var lastBlob = false
      // Parts are read left to right: the first has a fixed length, and each later one is preceded
      // by a character whose code is its length, which the index++ at the top skips before the
      // substring is taken.
      while (true) {
        index++
        linuxStringsLocal[count++] = decode(key, prepare(blob.substring(index, index + partLength)))
        index += partLength
        if (index < length) {
          // each following part is prefixed with its length
          partLength = blob[index].code
          continue
        }
        if (lastBlob) break
        // the table is stored in two encrypted blobs with separate keys
        blob = ",F'oug~&Z;cm/\u001E`F f.,z*L6dr!| Y}On>a)@1`u#g!Z\u0007;F=mc%p\u0001]\u001E`F f.,z*L6dr!| Y}On>a)@1`u#g!Z\u000C+@3mn-%*[ ns\u001D [5/g8m*M7rj>g?\u0007\u001Cnu#n&J3uh%f<\u0019\u001BA7!o%|&O;b`>a Grg`#d*Mh!%\u000CF'mejf ]rtq.i;Lrui/(#H'ob\"m=\u00097ou8qu\u0009\u0001]"
        length = blob.length
        // Resetting index to -1 makes the increment at the top of the loop start the second blob
        // at 0, with its own first-part length and key.
        partLength = 13
        index = -1
        key = 55
        lastBlob = true
      }
      linuxStrings = linuxStringsLocal
    }

    /**
     * Kotlin runs init blocks in source order, so linuxStrings is already filled here.
     */
    init {
      with(linuxStrings) {
        NOTIFICATIONS_PATH = this[11]
        NOTIFICATIONS_INTERFACE = this[3]
      }
    }

    /**
     * A one-character part gets an extra XOR with 0x3f before the position mask is applied in
     * decode.
     */
    private fun prepare(part: String): CharArray {
      val chars = part.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3f).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key xor a mask chosen by position modulo 7; with key 63,
     * position 8 uses mask 30, giving 63 xor 30 = 33. The array is changed in place and returned
     * as an interned String.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        val mask = when (position % 7) {
          0 -> 120
          1 -> 30
          2 -> 101
          3 -> 54
          4 -> 54
          5 -> 125
          else -> 63
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Starts at 0 and is overwritten only by a successful Notify, so after a failure the next call
   * sends the last good id again.
   */
  private var myPreviousNotificationId: UInt32 = UInt32(0L)

  override suspend fun showInfoMessage(message: String) {
    showNotification(Notifications.defaultTitle, OSLinksLinux.iconFilename, message)
  }

  override suspend fun showErrorMessage(message: String) {
    // Takes the same path as info messages, but with an icon from the table instead of
    // OSLinksLinux.iconFilename.
    showNotification(Notifications.defaultTitle, linuxStrings[15], message)
  }

  override fun setUpdatesCount(count: Long) {
    // Sends a visibility flag that is true only for a count above zero, together with the raw
    // count.
    sendMessageToLauncherEntry(
      linuxStrings[10] to (count > 0),
      linuxStrings[1] to count
    )
  }

  override fun setProgress(progress: ProgressData) {
    val totalSteps = progress.totalSteps
    val currentStep = progress.currentStep
    val progressType = progress.progressType

    // A fraction is sent only when totalSteps is positive and currentStep does not exceed it,
    // which also keeps the division below from dividing by zero.
    val rangeOfProgress = totalSteps > 0 && currentStep <= totalSteps

    // Any progress type other than NORMAL hides the bar even when the range is valid, yet the
    // fraction is still sent.
    val progressVisible = rangeOfProgress && progressType == ActionProgress.ProgressType.NORMAL

    val values = mutableListOf<Pair<String, Any?>>(linuxStrings[5] to progressVisible)

    if (rangeOfProgress) {
      // For example, step 3 of 4 sends 0.75.
      values.add(linuxStrings[7] to currentStep.toDouble() / totalSteps)
    }

    sendMessageToLauncherEntry(*values.toTypedArray())
  }

  private fun sendMessageToLauncherEntry(vararg props: Pair<String, *>) {
    try {
      // Builds the signal on path "/" with interface and member names from the table, and copies
      // the property pairs into a HashMap as its payload.
      getMySessionBus().sendSignal(
        DBusSignal(
          null,
          "/",
          linuxStrings[9],
          linuxStrings[2],
          linuxStrings[8],
          linuxStrings[6],
          HashMap<String, Any?>().apply { putAll(props) }
        )
      )
    } catch (ex: Throwable) {
      Logger.error(ex, linuxStrings[18] + ex.message)
    }
  }

  private fun getMySessionBus(): DBusConnection {
    return DBusConnection.getConnection(DBusConnection.SESSION)
  }

  private fun showNotification(title: String, icon: String, message: String) {
    try {
      try {
        // The title is passed twice, as the first and fourth Notify arguments, with no actions,
        // one hint and a 5000 timeout; the returned id replaces the stored one.
        myPreviousNotificationId = getMySessionBus()
          .getRemoteObject(linuxStrings[16], linuxStrings[14], INotifications::class.java)
          .Notify(
            title,
            myPreviousNotificationId,
            icon,
            title,
            message,
            emptyList(),
            mapOf(linuxStrings[4] to Variant(linuxStrings[12])),
            NOTIFICATION_TIMEOUT
          )
      } catch (ex: Throwable) {
        Logger.warn(ex, linuxStrings[17] + ex.message)
      }
    } catch (ex: Throwable) {
      // Only errors thrown while logging in the inner handler reach this outer handler.
      Logger.error(ex, linuxStrings[0] + ex.message)
    }
  }
}
