/*
 * Binds a system-wide hotkey, tied to a tray icon's native handle, to a Kotlin callback through
 * native interop. setHotkey compares against the last accepted string, so repeating the same value
 * does nothing; otherwise it may unregister and then registers the new key. Log messages come from
 * a companion string table built when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.GlobalHotkeyInterop
import com.jetbrains.toolbox.interop.HotkeyCallback
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

class GlobalHotkey(trayIcon: TrayIcon, callback: () -> Unit) {

    companion object {
        private val messages = arrayOf("Çukü\u0011\u0011\u0013\u0018".toXorChars().decodeChars(34), "å".toXorChars().decodeChars(78), "\u0012å".toXorChars().decodeChars(34), "Çù".toXorChars().decodeChars(78), "ů\u001Au".toXorChars().decodeChars(78), "æ\u001C".toXorChars().decodeChars(34))

        // Decodes an entry of the obfuscated string table.
        private fun CharArray.decodeChars(xor: Int): String {
            val out = this
            val len = out.size
            var i = 0

            while (i < len) {
                // The key cycles every 7 positions: the caller's xor value combined with a
                // per-position constant.
                val x = xor xor when (i % 7) {
                    0 -> 0x5c
                    1 -> 0x1
                    2 -> 0x3
                    3 -> 0x36
                    4 -> 0x19
                    5 -> 0x14
                    else -> 0x6c
                }

                out[i] = (out[i].toInt() xor x).toChar()
                ++i
            }

            return String(out).intern()
        }
        private fun String.toXorChars(): CharArray {
            val out = toCharArray()
            // Only one-character strings get this extra xor with 108 before the cyclic pass.
            if (out.size < 2) {
                out[0] = (out[0].toInt() xor 108).toChar()
            }
            return out
        }
    }

    /**
     * The native handle is created once per instance from the tray icon pointer and reused by
     * every register and unregister call.
     */
    private val native = GlobalHotkeyInterop.initGlobalHotkey(trayIcon.trayIconPtr)
    /**
     * Kept in a field so the same callback object is passed to each registration.
     */
    private val myCallback = HotkeyCallback { callback() }

    /**
     * Starts empty, so a first call with an empty hotkey returns early and nothing is
     * unregistered.
     */
    private var myHotkey: String = ""

    fun setHotkey(hotkey: String) {
        if (hotkey == myHotkey) return
        myHotkey = hotkey

        // Off Windows every change unregisters first; on Windows only clearing does, so a new
        // hotkey is registered without unregistering the previous one.
        if (!OS.isWindows() || hotkey.isEmpty()) {
            Logger.info(messages[3])
            GlobalHotkeyInterop.unregisterGlobalHotkeys(native)
        }

        if (hotkey.isNotEmpty()) {
            Logger.info(messages[4] + myHotkey)
            GlobalHotkeyInterop.registerGlobalHotkey(native, hotkey, myCallback)
        }
    }
}
