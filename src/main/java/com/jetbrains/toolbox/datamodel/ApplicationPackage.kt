/*
 * Describes one downloadable package of a tool for one OS: its archive or installer type, URL,
 * size, checksums and install hints. It meets the signature and download interfaces by forwarding
 * size and authenticator.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

@Serializable
data class ApplicationPackage(
  val os: RemoteOs,
  val type: ApplicationPackageType,
  val url: String,
  val size: Long = 0L,
  val command: String = "",
  val arguments: List<String> = emptyList(),
  override val checksums: List<RemoteChecksum> = emptyList(),
  val stripDirectories: Int = 0,
  val lookingAppUnderInstallDir: Boolean = false,
  val requirements: JsonObject? = null,
  val authenticator: Authenticator? = null,
) : RemoteSignatureItem, DownloadableItem {
  override val downloadSize: Long get() = size
  override val auth: Authenticator? get() = authenticator

  /**
   * Encodes with jsonx, which does not write default values, so fields still at their defaults are
   * left out of the object.
   */
  fun toJson(): JsonObject = jsonx.encodeToJsonElement(serializer(), this).jsonObject
}
