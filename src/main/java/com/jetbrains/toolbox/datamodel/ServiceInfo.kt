/*
 * Serializable service id with an optional URL that defaults to empty.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ServiceInfo(val id: String, val url: String = "")
