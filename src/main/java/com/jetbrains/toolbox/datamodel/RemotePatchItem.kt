/*
 * Describes a patch from one build to another for one OS, with URL, size, checksums and an
 * optional authenticator. It exposes size and authenticator through the shared interfaces.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class RemotePatchItem(
  val applicationType: String,
  val buildFrom: String,
  val buildTo: String,
  val os: RemoteOs,
  val url: String = "",
  val size: Long = 0L,
  override val checksums: List<RemoteChecksum> = emptyList(),
  val authenticator: Authenticator? = null,
) : RemoteSignatureItem, DownloadableItem {
  override val downloadSize: Long get() = size
  override val auth: Authenticator? get() = authenticator

  /**
   * Size must be positive, whereas ApplicationPackage defaults its size to 0.
   */
  fun isValid(): Boolean =
    applicationType.isNotBlank() && buildFrom.isNotBlank() && buildTo.isNotBlank() && url.isNotBlank() && size > 0
}
