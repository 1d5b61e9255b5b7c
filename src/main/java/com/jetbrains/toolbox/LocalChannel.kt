/*
 * Identifies an install channel by its directory, application type and channel id, and turns into
 * the model's type-and-channel key.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import java.io.File

data class LocalChannel(
    @get:JvmName("isDetectedValue") val isDetected: Boolean,
    val channelDirectory: File,
    val applicationType: String,
    val channelId: String,
    val isUnique: Boolean,
) {
    fun isDetected(): Boolean = isDetected

    fun toApplicationIdAndChannel(): ApplicationIdAndChannel = ApplicationIdAndChannel(applicationType, channelId)
}
