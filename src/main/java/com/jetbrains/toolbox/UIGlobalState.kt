package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/** The window's side of the program; without a window its notifications go to the log. */
class UIGlobalState {
    fun showNotification(text: String) {
        Logger.info("Notification: $text")
    }
}
