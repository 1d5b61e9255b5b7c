package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Which updates a channel takes: up to [quality], and only of [majorVersion] when that is set. */
@Serializable
data class UpdateFilter(
    val applicationType: String = "",
    val quality: ApplicationQuality = ApplicationQuality.default,
    val majorVersion: ApplicationMajorVersion? = null,
)

/** The settings of one channel, kept in a file in the channel's directory. */
@Serializable
data class ChannelSettings(
    var filter: UpdateFilter? = null,
    var customName: String? = null,
    var installAutomatically: Boolean? = null,
    var installedViaLink: Boolean = false,
    var shellScript: String? = null,
    var ordering: List<OrderingItem>? = null,
    var runAsAdmin: Boolean = false,
) {
    /** An install folder among the tools a channel opens projects with, in the user's order. */
    @Serializable
    data class OrderingItem(val path: String)
}
