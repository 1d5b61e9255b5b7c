/*
 * An account provider that can start login against any instance URL.
 */
package com.jetbrains.toolbox.accounts

interface SpaceAccountProvider : AccountProvider<SpaceAccount, OAuthSecureToken> {
  fun initiateLogin(instanceUrl: String)
}
