package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** What a feed entry asks for when its tool is removed. */
@Serializable
data class UninstallInfo(val feedback: UninstallFeedback? = null)

/** The page that asks why a tool was removed. */
@Serializable
data class UninstallFeedback(val url: String)
