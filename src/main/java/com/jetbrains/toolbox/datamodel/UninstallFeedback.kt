/*
 * Optional uninstall data from the feed, holding a feedback URL when one is present.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class UninstallInfo(val feedback: UninstallFeedback? = null)

@Serializable
data class UninstallFeedback(val url: String)
