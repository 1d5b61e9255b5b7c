package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import java.io.File

/**
 * One channel of a tool: the directory that holds its builds (`<install location>/apps/<type>/<channel>`), or, for a
 * tool found installed by other means, the tool's own folder. [isUnique] marks a channel that holds one build only.
 */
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
