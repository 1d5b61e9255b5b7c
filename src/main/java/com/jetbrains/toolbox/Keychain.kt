/*
 * Describes storing and reading a secret by key under a service name, which defaults to
 * KEYCHAIN_SERVICE.
 */
package com.jetbrains.toolbox

interface Keychain {
    val backend: String
    fun writeToKeychain(key: String, secret: String, service: String = KEYCHAIN_SERVICE)
    fun fetchFromKeychain(key: String, service: String = KEYCHAIN_SERVICE): String?
}

const val KEYCHAIN_SERVICE = "Tool Manager"
