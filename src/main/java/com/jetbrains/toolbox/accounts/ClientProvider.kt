/*
 * Creates one OAuth2 client per sign-in, each with a fresh state and a PKCE code challenge and
 * verifier taken from securityCodeProvider.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.client.OAuth2ClientImpl
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider

class ClientProvider(private val timeProvider: TimeProvider, private val securityCodeProvider: SecurityCodeProvider) {

    /**
     * state is read only after newState(), and codeVerifier only after newCodeChallenge(), so each
     * value is read after the call that precedes it.
     */
    fun createClient(authConfiguration: AuthConfiguration): OAuth2Client {
        securityCodeProvider.newState()
        val state = securityCodeProvider.state
        val codeChallenge = securityCodeProvider.newCodeChallenge()
        val codeVerifier = securityCodeProvider.codeVerifier
        return OAuth2ClientImpl(
                state = state,
                codeVerifier = codeVerifier,
                codeChallenge = codeChallenge,
                timeProvider = timeProvider,
                authConfiguration = authConfiguration
        )
    }
}
