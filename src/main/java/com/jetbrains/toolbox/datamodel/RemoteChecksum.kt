/*
 * One checksum of a download: the algorithm name and its value as text.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class RemoteChecksum(val alg: String, val value: String)
