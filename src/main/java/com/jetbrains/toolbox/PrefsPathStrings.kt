/*
 * Builds a fixed string table once, when the class loads, and PreferencesStore.joinedName reads it
 * by index. It uses the same length-prefixed chunk layout and positional XOR as PreferencesStore,
 * but with its own constants.
 */
package com.jetbrains.toolbox

class PrefsPathStrings {

    companion object {

        internal val sequenceStrings: Array<String> = run {
            val strings = mutableListOf<String>()
            val data = "s\u0006\u001A&2\u00021B\u0005\u0001<7\u0013,"
            // Each chunk after the first is preceded by a char holding its length.
            var chunkSize = 1
            var index = -1
            while (true) {
                index++
                strings.add(unscrambleString(33, unscrambleChars(data.substring(index, index + chunkSize))))
                index += chunkSize
                if (index >= data.length) {
                    break
                }
                chunkSize = data[index].code
            }
            strings.toTypedArray()
        }

        private fun unscrambleChars(scrambledString: String): CharArray {
            val chars = scrambledString.toCharArray()
            // A one-char chunk is XORed with a fixed constant first. Longer chunks are left as
            // they are.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        /**
         * The chunkSize parameter receives the seed 33 from the caller, not a chunk length. Each
         * char is XORed with that seed combined with a constant picked by its position modulo
         * seven.
         */
        private fun unscrambleString(chunkSize: Int, chars: CharArray): String {
            val newSize = chunkSize
            for (i in chars.indices) {
                val k = when (i % 7) {
                    0 -> 79
                    1 -> 104
                    2 -> 120
                    3 -> 70
                    4 -> 126
                    5 -> 16
                    else -> 48
                }
                chars[i] = (chars[i].code xor (newSize xor k)).toChar()
            }
            return String(chars).intern()
        }
    }
}
