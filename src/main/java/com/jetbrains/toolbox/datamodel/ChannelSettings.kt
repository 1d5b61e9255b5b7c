/*
 * Per-channel user settings and the update filter they may hold.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Defaults to an empty application type, ApplicationQuality.default and a null majorVersion.
 */
@Serializable
data class UpdateFilter(
    val applicationType: String = "",
    val quality: ApplicationQuality = ApplicationQuality.default,
    val majorVersion: ApplicationMajorVersion? = null,
)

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
    @Serializable
    data class OrderingItem(val path: String)
}
