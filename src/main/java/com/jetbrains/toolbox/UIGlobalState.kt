/*
 * Logs notification text at info level; nothing is displayed.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class UIGlobalState {
    fun showNotification(text: String) {
        Logger.info("Notification: $text")
    }
}
