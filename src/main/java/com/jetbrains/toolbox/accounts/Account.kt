package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

/** A signed-in account; [id] is the key of its token in the keychain. The providers keep their accounts as JSON. */
@Serializable
sealed interface Account {
  val id: String
}

/** An account of the vendor account server; [id] is the subject of its id token. */
@Serializable
data class JetBrainsAccount(
  override val id: String,
  val email: String,
  val lastRefreshedAt: Long,
  val refreshExpiresIn: Long?,
) : Account

/** An account of the enterprise server of this machine; [id] is the subject of its id token. */
@Serializable
data class ToolboxEnterpriseAccount(
  override val id: String,
  val serverUrl: String,
  val lastRefreshedAt: Long,
  val refreshExpiresIn: Long?,
) : Account

/** An account's token; [authorizationHeader] is the whole value of the Authorization header. */
interface SecureAccountToken {
  val authorizationHeader: String
}
