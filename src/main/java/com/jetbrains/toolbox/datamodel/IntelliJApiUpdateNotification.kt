/*
 * Request and response bodies for an update notice; the response pid defaults to 0 when it is
 * absent.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJApiUpdateNotification(val build: String, val version: String)

@Serializable
data class IntelliJApiUpdateNotificationResponse(val status: String, val pid: Long = 0)
