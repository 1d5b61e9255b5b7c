/*
 * Identifies a tool by its application id and channel id.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ApplicationIdAndChannel(val applicationId: String, val channelId: String) {
    /**
     * True only when both ids are empty.
     */
    fun isEmpty(): Boolean = applicationId.isEmpty() && channelId.isEmpty()
}
