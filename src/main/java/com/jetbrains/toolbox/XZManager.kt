/*
 * Decompresses an XZ byte array fully into memory with the XZ for Java library. Any failure
 * becomes a call to errorResult, with a message built from a scrambled string table. The companion
 * initializer unpacks that table once, before any instance can run unpack.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import org.tukaani.xz.XZInputStream

class XZManager {

    // Unpacks XZ-compressed data; failures are reported through errorResult.
    fun unpack(bytes: ByteArray): ByteArray {
        val errorMsg = xzStrings[2]
        try {
            return extractXZ(bytes)
        } catch (e: Throwable) {
            // Throwable is caught, so errors such as running out of memory also end up here. The
            // catch can end the function only because errorResult never returns normally, since
            // unpack has no other return after it.
            errorResult(errorMsg + xzStrings[3] + e.message, e)
        }
    }

    private fun extractXZ(data: ByteArray): ByteArray {
        // Both streams are closed by use even when readAllBytes throws.
        ByteArrayInputStream(data).use { inStream ->
            XZInputStream(inStream).use { xzIn ->
                return xzIn.readAllBytes()
            }
        }
    }


    companion object {
        private var xzStrings: Array<String> = arrayOf()

        init {
            // The string table is stored in two scrambled parts.
            val list = mutableListOf<String>()
            // The two calls append in order, so indices 2 and 3 used by unpack count across both
            // parts.
            unscrambleAll("\u000A\u0001\u000A", 1, 8, list)
            unscrambleAll("=Y\\\u0002\u0014Iq\u000BVB\u000D\u0018Vq\u000APWL\u0003Gq\u001AYF\u000D\u0002D\u0018", 25, 38, list)
            xzStrings = list.toTypedArray()
        }

        // Each chunk after the first is preceded by a char holding its length.
        private fun unscrambleAll(data: String, firstChunkSize: Int, seed: Int, strings: MutableList<String>) {
            var chunkSize = firstChunkSize
            var index = -1
            while (true) {
                index++
                strings.add(unscrambleString(seed, unscrambleChars(data.substring(index, index + chunkSize))))
                index += chunkSize
                if (index >= data.length) {
                    break
                }
                chunkSize = data[index].code
            }
        }

        private fun unscrambleChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x77).toChar()
            }
            return chars
        }

        private fun unscrambleString(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val key = seed xor when (i % 7) {
                    0 -> 88
                    1 -> 30
                    2 -> 20
                    3 -> 74
                    4 -> 93
                    5 -> 27
                    else -> 119
                }
                chars[i] = (chars[i].code xor key).toChar()
            }
            return String(chars).intern()
        }
    }
}
