package com.jetbrains.toolbox

/** Secrets kept outside the settings, in the system's keychain; [backend] names the store in use. */
interface Keychain {
    val backend: String
    fun writeToKeychain(key: String, secret: String, service: String = KEYCHAIN_SERVICE)
    fun fetchFromKeychain(key: String, service: String = KEYCHAIN_SERVICE): String?
}

const val KEYCHAIN_SERVICE = "Tool Manager"
