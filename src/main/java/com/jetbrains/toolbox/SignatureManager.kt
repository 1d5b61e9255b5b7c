/*
 * Checks a document against a bundled certificate and returns its payload. verify reads the
 * trailing length, splits the payload from the signature and reports any mismatch through
 * errorResult.
 */
package com.jetbrains.toolbox

import java.nio.ByteBuffer
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * A signed document is the payload, then the signature ([ALGORITHM] over the payload), then the signature's length
 * as four big-endian bytes.
 */
class SignatureManager(private val certificate: X509Certificate = trustedCertificate()) {

  fun verify(data: ByteArray): ByteArray {
    if (data.size < Int.SIZE_BYTES) errorResult("The document is too short to be signed")
    // Reads the last four bytes as a big-endian length. For example, 300 bytes with a length of
    // 256 leave a 40-byte payload.
    val signatureLength = ByteBuffer.wrap(data, data.size - Int.SIZE_BYTES, Int.SIZE_BYTES).int
    val payloadLength = data.size - Int.SIZE_BYTES - signatureLength
    // A zero or negative length, or one longer than the bytes before it, is rejected before any
    // cryptographic work.
    if (signatureLength <= 0 || payloadLength < 0) errorResult("The document holds no signature")

    val signature = Signature.getInstance(ALGORITHM)
    signature.initVerify(certificate)
    signature.update(data, 0, payloadLength)
    val valid = try {
      signature.verify(data, payloadLength, signatureLength)
    } catch (e: Exception) {
      errorResult("The document's signature cannot be read: ${e.message}", e)
    }
    if (!valid) errorResult("The document's signature does not match ${certificate.subjectX500Principal}")
    // The result holds only the payload, without the signature or its length.
    return data.copyOf(payloadLength)
  }

  companion object {
    const val ALGORITHM = "SHA256withRSA"

    private const val CERTIFICATE_RESOURCE = "/feed-signing.pem"

    fun trustedCertificate(): X509Certificate =
      SignatureManager::class.java.getResourceAsStream(CERTIFICATE_RESOURCE)!!.use {
        CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
      }
  }
}
