package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** A service the feed announces. */
@Serializable
data class ServiceInfo(val id: String)
