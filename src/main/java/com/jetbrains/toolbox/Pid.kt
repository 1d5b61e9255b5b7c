/*
 * Wraps a process id whose text form is a fixed prefix plus the number. The prefix is decoded once
 * per class load.
 */
package com.jetbrains.toolbox

data class Pid(val pid: Long) {
    override fun toString(): String {
        return prefix + pid
    }

    companion object {
        private val prefix = "n0i\u0006".decode(114)

        // XOR-decodes a string with a key that depends on the character position
        private fun String.decode(key: Int): String {
            var chars = toCharArray()
            // Strings shorter than two characters get an extra XOR of their first character with
            // 0x14.
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(0x14).toChar()
            }
            for (i in chars.indices) {
                // The key is mixed with one of seven constants chosen by index modulo 7, so the
                // mask pattern repeats every seven characters.
                val xorFactor = key xor when (i % 7) {
                    0 -> 0x006C
                    1 -> 0x002B
                    2 -> 0x007F
                    3 -> 0x0054
                    4 -> 0x005D
                    5 -> 0x0043
                    6 -> 0x0014
                    else -> 0
                }
                chars[i] = (chars[i].code xor xorFactor).toChar()
            }
            return String(chars).intern()
        }
    }
}
