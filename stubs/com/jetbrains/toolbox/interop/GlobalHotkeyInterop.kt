// Stand-in for the host's native global hotkey (the launcher owns it): it registers nothing with the desktop and logs
// what it is given. Only the members that GlobalHotkey calls.
package com.jetbrains.toolbox.interop

import org.tinylog.kotlin.Logger

fun interface HotkeyCallback {
    fun onHotkey()
}

object GlobalHotkeyInterop {
    fun initGlobalHotkey(trayIconPtr: Long): Long {
        Logger.info("Global hotkey stand-in: initialised for the tray icon $trayIconPtr")
        return trayIconPtr
    }

    fun registerGlobalHotkey(native: Long, hotkey: String, callback: HotkeyCallback) {
        Logger.info("Global hotkey stand-in: $hotkey asked for ($native), not registered with the desktop")
    }

    fun unregisterGlobalHotkeys(native: Long) {
        Logger.info("Global hotkey stand-in: hotkeys of $native dropped")
    }
}
