package com.jetbrains.toolbox.datamodel

/**
 * Checksums and download size, shared by packages and patches.
 */
interface RemoteSignatureItem {
  val checksums: List<RemoteChecksum>
  val downloadSize: Long
}
