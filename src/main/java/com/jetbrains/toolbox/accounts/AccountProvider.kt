/*
 * Observable accounts and active account, token lookup by account id, a provider name and logout.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.StateFlow

interface AccountProvider<A : Account, T : SecureAccountToken> {
  val accounts: StateFlow<List<A>>
  val activeAccount: StateFlow<A?>

  suspend fun getToken(accountId: String): T

  fun providerName(): String

  fun logout(accountId: String)
}
