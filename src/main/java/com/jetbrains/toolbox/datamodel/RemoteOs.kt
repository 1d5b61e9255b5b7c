/*
 * Target operating systems, serialized in lowercase; MacOs is written as "mac".
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RemoteOs {
  @SerialName("windows") Windows,
  @SerialName("linux") Linux,
  @SerialName("mac") MacOs,
}
