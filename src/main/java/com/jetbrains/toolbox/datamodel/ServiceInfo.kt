package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** A service the feed announces, with the address of its page. */
@Serializable
data class ServiceInfo(val id: String, val url: String = "")
