package com.jetbrains.toolbox.accounts

/** A signed-in account; [id] is the key of its token in the keychain. */
interface Account {
  val id: String
}

data class JetBrainsAccount(override val id: String) : Account

data class ToolboxEnterpriseAccount(override val id: String) : Account

/** An account's token; [authorizationHeader] is the whole value of the Authorization header. */
interface SecureAccountToken {
  val authorizationHeader: String
}
