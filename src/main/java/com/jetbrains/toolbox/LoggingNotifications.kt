/*
 * Fallback notifications that write info and error messages to the log; update counts and progress
 * are ignored.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Logs messages instead of showing OS notifications.
 */
class LoggingNotifications : Notifications {

    override suspend fun showInfoMessage(message: String) {
        Logger.info(message)
    }

    override suspend fun showErrorMessage(message: String) {
        Logger.error(message)
    }

    override fun setUpdatesCount(count: Long) {}

    override fun setProgress(progress: ProgressData) {}
}
