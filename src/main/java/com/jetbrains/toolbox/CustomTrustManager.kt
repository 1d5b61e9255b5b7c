/*
 * Wraps a platform X509 trust manager so that a failed server check records each chain certificate
 * unknown to the certificate manager as pending, then still fails. Client checks always throw, and
 * the accepted-issuer list is empty. The companion fills a three-entry string table once, at class
 * load, from packed text.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking

/**
 * Records the unknown certificates of a failed server check as pending certificates.
 */
class CustomTrustManager(val trustManager: X509TrustManager, private val certificateManager: CertificateManagerImpl) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw UnsupportedOperationException(strings[1])
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            trustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // Runs only on rejection; a null chain records nothing.
            chain?.forEach { cert ->
                if (!certificateManager.isKnownCertificate(cert)) {
                    // Blocks the handshake thread until the suspend call returns.
                    runBlocking {
                        certificateManager.addPendingCertificate(cert)
                    }
                }
            }
            // Rethrown so the connection still fails after the certificates are recorded.
            throw e
        }
    }

    override fun getAcceptedIssuers(): Array<out X509Certificate> = arrayOf()

    companion object {
        private lateinit var strings: Array<String>

        init {
            run {
                val strs = Array<String>(3) { "" }
                var index = 0
                val command = "r#\u000EL2U`,\u001E.E)Dg>W.A/U}x_?E{^a,\u001E.H>Se=Z\u0001r"
                val length = command.length
                var info = 1
                var n = -1
                // each chunk is prefixed by its length, except the first one
                while (true) {
                    // The first chunk is the single char at index 0; afterwards n sits on a length
                    // char, ++n steps past it, and the chunk spans that many chars.
                    val substring = command.substring(++n, n + info)
                    val charArray = decodeChars(substring)
                    val string = decodeString(44, charArray)
                    strs[index++] = string
                    n += info
                    if (n >= length) break
                    info = command[n].toInt()
                }
                strings = strs
            }
        }

        private fun decodeChars(charStr: String): CharArray {
            val charArray = charStr.toCharArray()
            if (charArray.size < 2) {
                // Single-char chunks get an extra XOR with 18 before the shared transform.
                charArray[0] = (charArray[0].toInt() xor 18).toChar()
            }
            return charArray
        }

        private fun decodeString(initkey: Int, charArray: CharArray): String {
            var key = initkey
            val length = charArray.size

            var i = 0
            while (i < length) {
                val cur = charArray[i]
                val n2 = i % 7
                val n3 = when (n2) {
                    0 -> 97
                    1 -> 12
                    2 -> 119
                    3 -> 28
                    4 -> 34
                    5 -> 116
                    else -> 18
                }
                // Each char is XORed with the key combined with a constant picked by position
                // modulo 7, so positions 0 and 7 use the same constant.
                charArray[i] = (cur.toInt() xor (key xor n3)).toChar()
                ++i
            }
            return String(charArray).intern()
        }
    }
}
