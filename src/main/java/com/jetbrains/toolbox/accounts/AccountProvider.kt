package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.StateFlow

/** The accounts of one kind; [getToken] throws when it has no token for the account. */
interface AccountProvider<A : Account, T : SecureAccountToken> {
  val accounts: StateFlow<List<A>>
  val activeAccount: StateFlow<A?>

  suspend fun getToken(accountId: String): T

  /** The keychain service the provider keeps its tokens under. */
  fun providerName(): String

  /** Signs out: the account goes, with its token. */
  fun logout(accountId: String)
}
