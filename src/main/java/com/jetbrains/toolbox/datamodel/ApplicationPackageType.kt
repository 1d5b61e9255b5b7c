/*
 * Package formats; each is serialized as the string in its SerialName, not as the entry name.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ApplicationPackageType {
  @SerialName("tar.gz") TarGz,
  @SerialName("zip") Zip,
  @SerialName("nsis") Nsis,
  @SerialName("dmg") Dmg,
  @SerialName("AppImage") AppImage,
  @SerialName("run") Run,
  @SerialName("copy") Copy,
}
