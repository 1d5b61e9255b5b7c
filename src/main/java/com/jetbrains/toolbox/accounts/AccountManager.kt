package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The account kinds the program signs in to. */
class AccountManager(
  val jbaProvider: AccountProvider<JetBrainsAccount, out SecureAccountToken> = SignedOutAccountProvider(),
  val enterpriseProvider: AccountProvider<ToolboxEnterpriseAccount, out SecureAccountToken> = SignedOutAccountProvider(),
)

val AccountManager.jba: AccountProvider<JetBrainsAccount, out SecureAccountToken> get() = jbaProvider

val AccountManager.enterprise: AccountProvider<ToolboxEnterpriseAccount, out SecureAccountToken> get() = enterpriseProvider

/** A kind of account nobody has signed in to (signing in comes with the accounts themselves). */
class SignedOutAccountProvider<A : Account> : AccountProvider<A, SecureAccountToken> {
  override val accounts: StateFlow<List<A>> = MutableStateFlow(emptyList())
  override val activeAccount: StateFlow<A?> = MutableStateFlow(null)

  override suspend fun getToken(accountId: String): SecureAccountToken = throw IllegalStateException("No account $accountId")

  /** It keeps no tokens, so no service holds any. */
  override fun providerName(): String = "signed-out"
}
