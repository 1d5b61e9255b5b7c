/*
 * Stand-in for the desktop's notification service (there is no desktop here): it takes the session bus name
 * org.freedesktop.Notifications and prints each notification it is shown. Start it under the same session bus as the
 * program (`dbus-run-session`, see the README's Stand-ins section).
 */
package notifications

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.DBusInterfaceName
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import java.util.concurrent.atomic.AtomicLong

/** The one member of the service that the program calls. */
@DBusInterfaceName("org.freedesktop.Notifications")
interface Notifications : DBusInterface {
  @Suppress("FunctionName")
  fun Notify(
    appName: String, replacesId: UInt32, appIcon: String, summary: String, body: String,
    actions: List<String>, hints: Map<String, @JvmSuppressWildcards Variant<*>>, expireTimeout: Int,
  ): UInt32
}

class NotificationService(private val print: (String) -> Unit = ::println) : Notifications {
  private val lastId = AtomicLong()

  override fun Notify(
    appName: String, replacesId: UInt32, appIcon: String, summary: String, body: String,
    actions: List<String>, hints: Map<String, Variant<*>>, expireTimeout: Int,
  ): UInt32 {
    // Actions, hints and the timeout only get printed: unlike a server of the notification spec,
    // nothing expires and no ActionInvoked or NotificationClosed signal is sent.
    val id = if (replacesId.toLong() != 0L) replacesId.toLong() else lastId.incrementAndGet()
    print("Notification $id from $appName: $summary: $body (icon $appIcon, ${expireTimeout} ms)")
    return UInt32(id)
  }

  override fun isRemote(): Boolean = false

  override fun getObjectPath(): String = OBJECT_PATH

  companion object {
    const val BUS_NAME = "org.freedesktop.Notifications"
    const val OBJECT_PATH = "/org/freedesktop/Notifications"

    fun register(service: NotificationService): DBusConnection =
      DBusConnection.getConnection(DBusConnection.SESSION).apply {
        requestBusName(BUS_NAME)
        exportObject(OBJECT_PATH, service)
      }
  }
}

fun main() {
  NotificationService.register(NotificationService())
  println("Notification service on the session bus as ${NotificationService.BUS_NAME}")
}
