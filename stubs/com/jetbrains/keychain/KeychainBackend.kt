// Stand-in for the OS keychain library (com.jetbrains.keychain), which cannot be had here. It keeps the secrets in a
// properties file of its own, readable by the owner only, and names itself "insecure" as a plain-file store does.
package com.jetbrains.keychain

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

class KeychainBackend(private val file: File) {
    val name: String = "insecure"

    @Synchronized
    fun getPassword(service: String, key: String): String? = load().getProperty("$service/$key")

    @Synchronized
    fun setPassword(service: String, key: String, secret: String) {
        val secrets = load()
        if (secret.isEmpty()) secrets.remove("$service/$key") else secrets.setProperty("$service/$key", secret)
        file.parentFile?.mkdirs()
        if (!file.exists()) {
            file.createNewFile()
            runCatching { Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------")) }
        }
        file.outputStream().use { secrets.store(it, null) }
    }

    private fun load() = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }
}
