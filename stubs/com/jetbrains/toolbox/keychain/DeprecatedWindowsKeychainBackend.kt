// Stand-in for the old Windows credential store bridge, which only the Windows host has: it holds no credentials, so
// WindowsKeychainFixer finds nothing to move.
package com.jetbrains.toolbox.keychain

class DeprecatedWindowsKeychainBackend {
    fun getPasswordDeprecated(service: String, key: String): String? = null

    fun setPasswordDeprecated(service: String, key: String, secret: String) {}
}
