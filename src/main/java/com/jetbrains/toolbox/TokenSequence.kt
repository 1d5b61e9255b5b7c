/*
 * Builds a lazy sequence of four strings from the companion's token array, joined by single spaces
 * in the fixed index order 3, 2, 4, 1. The array is filled once, when the companion is
 * initialised, by cutting two literals into chunks and passing each chunk through two XOR steps.
 */
package com.jetbrains.toolbox

class TokenSequence {
    fun tokenSequence() = sequence {
        yield(tokens[3])
        yield(" ")
        yield(tokens[2])
        yield(" ")
        yield(tokens[4])
        yield(" ")
        yield(tokens[1])
    }

    companion object {
        /**
         * Built by an immediately invoked lambda, so the work runs once per class load and the
         * array never changes afterwards; the sequence reads indices 1 to 4, so it needs at least
         * five entries.
         */
        private val tokens: Array<String> = {
            val out = mutableListOf<String>()

            // Each chunk after the first is preceded by a char holding its length
            fun readChunks(s: String, firstLength: Int, key: Int) {
                // The first chunk's length comes from the caller; each later length is read from
                // the char just before that chunk, and pos++ steps past that char.
                var length = firstLength
                var pos = 0
                while (true) {
                    out.add(xorCharsToString(key, xorToChars(s.substring(pos, pos + length))))
                    pos += length
                    if (pos >= s.length) break
                    length = s[pos].code
                    pos++
                }
            }

            readChunks("2\u00012\u00012", 1, 50)
            readChunks("S\u0001S", 1, 83)
            out.toTypedArray()
        }()

        /**
         * Changes only arrays shorter than two chars, flipping their single char; longer chunks
         * pass through untouched.
         */
        private fun xorToChars(s: String) =
            s.toCharArray().apply { if (size < 2) this[0] = (this[0].code xor 0x50).toChar() }

        /**
         * Mutates cs in place: each char is XORed with the key combined with a value chosen by its
         * position modulo 7, so the pattern repeats every seven chars.
         */
        private fun xorCharsToString(i: Int, cs: CharArray): String {
            for (i2 in cs.indices) {
                val c = cs[i2]
                val i7 = when (i2 % 7) {
                    0 -> 0x7d
                    1 -> 0x7c
                    2 -> 0x78
                    3 -> 0x47
                    4 -> 0x19
                    5 -> 0x28
                    else -> 0x50
                }
                cs[i2] = (c.code xor (i xor i7)).toChar()
            }
            return String(cs).intern()
        }
    }
}
