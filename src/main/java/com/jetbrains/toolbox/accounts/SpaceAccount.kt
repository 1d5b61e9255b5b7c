package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

/** Its token was kept under [username] before it moved to [id]. */
@Serializable
data class SpaceAccount(
  val firstName: String,
  val lastName: String,
  val username: String,
  val organizationName: String,
  val organizationLogoUrl: String?,
  val instanceUrl: String,
  val lastRefreshedAt: Long,
  val refreshExpiresIn: Long?,
) : Account {
  /**
   * Joins username and instance, e.g. "u@i", so one username on two instances gives two accounts.
   */
  override val id: String get() = "$username@$instanceUrl"
}
