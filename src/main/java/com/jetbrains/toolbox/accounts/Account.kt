/*
 * Defines a serializable sealed account type keyed by id, two account records that carry refresh
 * times, and a token interface that supplies an authorization header.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

@Serializable
sealed interface Account {
  val id: String
}

@Serializable
data class JetBrainsAccount(
  override val id: String,
  val email: String,
  val lastRefreshedAt: Long,
  val refreshExpiresIn: Long?,
) : Account

@Serializable
data class ToolboxEnterpriseAccount(
  override val id: String,
  val serverUrl: String,
  val lastRefreshedAt: Long,
  val refreshExpiresIn: Long?,
) : Account

interface SecureAccountToken {
  val authorizationHeader: String
}
