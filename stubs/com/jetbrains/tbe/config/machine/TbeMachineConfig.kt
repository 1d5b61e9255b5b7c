// Stand-in for the enterprise machine configuration of the maker's outside TBE library, which cannot be had here:
// plain data with the two members the program reads (the TBE server and the certificates it trusts), read from the
// properties file that TOOLBOX_MACHINE_CONFIG (or the toolbox.machine.config system property) names: `tbeServerUrl`
// and, optionally, `httpsTrustStore`, a PEM file of certificates (a relative path is taken from the file's folder).
package com.jetbrains.tbe.config.machine

import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Properties

data class TbeMachineConfig(
    val tbeServerUrl: String,
    val httpsTrustStore: List<X509Certificate>? = null
) {
    companion object {
        const val CONFIG_PROPERTY = "toolbox.machine.config"
        const val CONFIG_VARIABLE = "TOOLBOX_MACHINE_CONFIG"

        /** Null when no file is named (the machine is not managed); throws when the file cannot be read. */
        fun load(): TbeMachineConfig? {
            val file = (System.getProperty(CONFIG_PROPERTY) ?: System.getenv(CONFIG_VARIABLE))?.takeIf { it.isNotBlank() }?.let(::File)
                ?: return null
            val properties = Properties().apply { file.reader().use { load(it) } }
            val server = properties.getProperty("tbeServerUrl") ?: throw IllegalArgumentException("$file names no tbeServerUrl")
            val trustStore = properties.getProperty("httpsTrustStore")?.let { path ->
                File(path).let { if (it.isAbsolute) it else File(file.absoluteFile.parentFile, path) }.inputStream().use { pem ->
                    CertificateFactory.getInstance("X.509").generateCertificates(pem).map { it as X509Certificate }
                }
            }
            return TbeMachineConfig(server, trustStore)
        }
    }
}
