package com.jetbrains.toolbox

/** A server certificate nobody trusts yet, put before the user, who accepts or rejects it by its [alias]. */
data class CertificateTrustRequest(
    val alias: String,
    val subject: String,
    val issuer: String,
    val validFrom: String,
    val validTo: String,
    val fingerprint: String
)
