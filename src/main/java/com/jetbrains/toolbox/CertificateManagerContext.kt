/*
 * Holds an SSL socket factory together with an X509 trust manager as one value. Equality and hash
 * code are defined over exactly these two fields, so two contexts match only when both components
 * are equal by their own equals. toString builds its text from decoded table entries around the
 * two components. The table is decoded once on companion initialisation, using the same two-block
 * chunk scheme as the other decoders but with keys 67 and 23 and a starting chunk length of 1 in
 * both blocks.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

data class CertificateManagerContext(val socketFactory: SSLSocketFactory, val trustManager: X509TrustManager) {

    /**
     * The text depends on table entries 3 and 5 and ends with a literal closing parenthesis.
     */
    override fun toString(): String
        = strings[3] + socketFactory + strings[5] + trustManager + ")"

    override fun hashCode(): Int {
          // Combining both fields with the multiplier 31 keeps the hash consistent with equals,
          // which compares the same two fields.
          var result: Int = socketFactory.hashCode()
          result = 31 * result + trustManager.hashCode()
          return result
}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        // The type check comes before the field comparisons, so a different class yields false
        // instead of a cast failure.
        if (other !is CertificateManagerContext) return false
        if (socketFactory != other.socketFactory) {
            return false
        }
        if (trustManager != other.trustManager) {
            return false
        }
        return true
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the string table from its two encoded blocks
        private fun decodeStrings(): Array<String> {
            // Six slots must equal the chunk count of both blocks together, or the cast at the end
            // would expose a null.
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var data = "\u0010\u0001\u0010\u0001\u0010(#.@N'4w\u0003*F_\u00033p\u0001,WH\u000D=p\u0014.JNf!q\u0003 WN\u00083}\u0014\$@Cs"
            var length = data.length
            // With a starting length of 1, the first chunk is a single character and so goes
            // through prepareChars' extra XOR.
            var chunkLength = 1
            var pos = -1
            outer@ while (true) {
                var key = 67
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var secondBlock = false
                while (true) {
                    decoded[count++] = chunk.prepareChars().decrypt(key)
                    pos += chunkLength
                    if (secondBlock) {
                        if (pos >= length) {
                            @Suppress("UNCHECKED_CAST")
                            return decoded as Array<String>
                        }
                        chunkLength = data[pos].code
                    } else {
                        if (pos < length) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        // The second block is read with key 23, again starting from a
                        // one-character chunk.
                        data = "D\u000F\u0018?\u0012\u001Cou>y~\u0008\u000F}c8\u0009"
                        length = data.length
                        chunkLength = 1
                        pos = -1
                    }
                    key = 23
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    secondBlock = true
                }
            }
        }

        private fun String.prepareChars(): CharArray {
            val charArray = toCharArray()
            if (charArray.size >= 2) return charArray
            // Only chunks of length one reach this line; their single character is XORed with 93
            // before decrypt.
            val first = charArray[0].code xor 93
            charArray[0] = first.toChar()
            return charArray
        }

        private fun CharArray.decrypt(base: Int): String {
            var i = 0
            while (i < size) {
                val index = i
                val code = this[index]
                // The per-character mask cycles through seven values; at i = 0 with base 67 it is
                // 67 xor 35 = 96.
                val key = base xor (when (i % 7) {
                    0 -> 35
                    1 -> 8
                    2 -> 113
                    3 -> 121
                    4 -> 13
                    5 -> 17
                    else -> 93
                })
                this[index] = (code.code xor key).toChar()
                i++
            }
            return this.concatToString().intern()
        }
    }
}
