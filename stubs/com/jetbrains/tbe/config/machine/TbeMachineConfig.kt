// Stand-in for the enterprise machine configuration of the maker's outside TBE library, which cannot be had here:
// plain data with the two members the program reads (the TBE server and the certificates it trusts).
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

data class TbeMachineConfig(
    val tbeServerUrl: String,
    val httpsTrustStore: List<X509Certificate>? = null
)
