/*
 * Downloadable items expose an optional authenticator; packages and patches implement this.
 */
package com.jetbrains.toolbox.datamodel

interface DownloadableItem {
  val auth: Authenticator?
}
