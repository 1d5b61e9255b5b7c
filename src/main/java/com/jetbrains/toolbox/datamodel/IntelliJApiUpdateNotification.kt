package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** The update that a notice tells a running IDE of. */
@Serializable
data class IntelliJApiUpdateNotification(val build: String, val version: String)

/** A running IDE's answer to a notice: its [status], and its process id when it is to be restarted. */
@Serializable
data class IntelliJApiUpdateNotificationResponse(val status: String, val pid: Long = 0)
