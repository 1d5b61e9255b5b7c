package com.jetbrains.toolbox.datamodel

/** Something downloaded, perhaps with the account token that [auth] names. */
interface DownloadableItem {
  val auth: Authenticator?
}
