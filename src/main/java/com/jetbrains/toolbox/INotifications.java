package com.jetbrains.toolbox;

import java.util.List;
import java.util.Map;

import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusInterfaceName;
import org.freedesktop.dbus.UInt32;
import org.freedesktop.dbus.Variant;

/**
 * D-Bus interface org.freedesktop.Notifications
 */
@DBusInterfaceName("org.freedesktop.Notifications")
interface INotifications extends DBusInterface {

    /**
     * Sends a notification to the user.
     *
     * @param appName application name
     * @param replacesId id of the notification that this notification replaces
     * @param appIcon icon to display
     * @param summary summary text
     * @param body notification body
     * @param actions list of possible actions.
     * @param hints list of possible hints
     * @param expireTimeout expiration timeout
     * @return id of notification
     */
    UInt32 Notify(
            final String appName,
            final UInt32 replacesId,
            final String appIcon,
            final String summary,
            final String body,
            final List<String> actions,
            final Map<String, Variant<?>> hints,
            final int expireTimeout);
}
