package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** A tool's type and channel: the key of its settings. */
@Serializable
data class ApplicationIdAndChannel(val applicationId: String, val channelId: String) {
    fun isEmpty(): Boolean = applicationId.isEmpty() && channelId.isEmpty()
}
