package com.jetbrains.toolbox.accounts

/** The accounts on Space instances; a sign-in starts from the instance's verified address. */
interface SpaceAccountProvider : AccountProvider<SpaceAccount, OAuthSecureToken> {
  fun initiateLogin(instanceUrl: String)
}
