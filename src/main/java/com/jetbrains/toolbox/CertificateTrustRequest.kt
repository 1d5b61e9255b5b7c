/*
 * Certificate details, all kept as strings, for asking the user whether to trust the certificate.
 */
package com.jetbrains.toolbox

data class CertificateTrustRequest(
    val alias: String,
    val subject: String,
    val issuer: String,
    val validFrom: String,
    val validTo: String,
    val fingerprint: String
)
