package com.jetbrains.toolbox.datamodel

/** A downloaded file's expected size and checksums. */
interface RemoteSignatureItem {
  val checksums: List<RemoteChecksum>
  val downloadSize: Long
}
