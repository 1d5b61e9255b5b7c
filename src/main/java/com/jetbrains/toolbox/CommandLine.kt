/*
 * Wraps a raw argument array and answers flag and value queries about it. Option names and printed
 * messages are held as encoded strings that unpackStrings splits and a per-holder decode function
 * restores when the holder is first loaded. Flags test whether an exact option string is present,
 * value options read the argument right after the option, and graphicsApi additionally prints the
 * accepted names when it is given an unknown value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.GraphicsApi

// Splits data into length-prefixed chunks (the first length is given) and decodes each chunk.
private fun unpackStrings(data: String, firstLength: Int, decode: (String) -> String, into: MutableList<String>) {
    var start = 0
    var length = firstLength
    while (true) {
        into += decode(data.substring(start, start + length))
        start += length
        if (start >= data.length) return
        length = data[start].code
        start++
    }
}

@Suppress("SpellCheckingInspection")
class CommandLine(val arguments: Array<String>) {
    /**
     * Lookups below address optionNames by fixed index, so the order of the chunks in both packed
     * strings must not change.
     */
    private companion object {
        // Strings are stored encoded and decoded once when the class is loaded.
        private val optionNames: Array<String> = ArrayList<String>(14).apply {
            unpackStrings("\u0015S\u0001o\u0002\u0000\u0011T\u0012\u000D\u0015S\u001Fh\u001F\u0010\u001FOS\u0005n\u0015\u0011\u000F\u0015S\u001Dq\u0015\u0015\u0004]S\u000E`\u0018\u0018\u0015\\\u000A\u0015S\u0004n\u0016Y\u0000Y\u000A\u0000\u0012\u0015S\u001Dq\u0015\u0015\u0004]S\u001Bt\u0012\u0017\u0015]\u001A\u000De\u000B\u0015S\u001Do\u0018\u001A\u0003L\u001F\u0004m\u000A\u0015S\u0005h\u001F\u001D\u001DQ\u0004\u000D", 9, { decode(118, it) }, this)
            unpackStrings("\"d;S\$6 \u000C\"d1Yk/(h.6X!\u000B\"d6X2& }(+S\u0001\$\u000E\"d8D'3/f*,\u001B'3.\u000E\"d(W/7ji&-\u001B6*#\u0010\"d6X57&c%rB'1 j=", 7, { decode(65, it) }, this)
        }.toTypedArray()

        /**
         * A one-character string is first XORed with 0x6, then every character is XORed with key
         * XOR a mask that cycles with the index modulo 7.
         */
        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 78
                    1 -> 8
                    2 -> 30
                    3 -> 119
                    4 -> 7
                    5 -> 2
                    else -> 6
                }
                // The same key and index always give the same mask, so applying this step twice
                // restores the input.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Kept separate from optionNames, so these strings are only decoded when graphicsApi reports
     * an unknown value.
     */
    private object GraphicsApiMessages {
        // Strings are stored encoded and decoded once when the object is loaded.
        val messages: Array<String> = ArrayList<String>(5).apply {
            unpackStrings("\u0017R\u001B,4#,:AZ\"*#>>M\u00196x\u0003\u001E\u001FW@\u0002v\u0004\u0001\u0019\u0016\u0003J\u0011+75 vC\u0008\$(*'5WZ\u0004\u0008\u000Btv", 24, { decode(44, it) }, this)
            unpackStrings("P", 1, { decode(101, it) }, this)
        }.toTypedArray()

        /**
         * Same scheme as the option decoder, but with its own single-character constant 0x62 and
         * its own seven masks.
         */
        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 122
                    1 -> 8
                    2 -> 86
                    3 -> 105
                    4 -> 116
                    5 -> 110
                    else -> 98
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun canBeOption(option: String): Boolean = option.startsWith("--")
    /**
     * Requires an exact, case-sensitive match of a whole argument; prefixes and "option=value"
     * forms do not count.
     */
    fun hasOption(option: String): Boolean = arguments.contains(option)
    private fun getArgumentValue(arguments: Array<String>, arg: String): String? = getArgumentValue(arguments, arg) { it }
    private fun <T> getArgumentValue(arguments: Array<String>, arg: String, convert: (String?) -> T): T? {
        val index = arguments.indexOf(arg)
        // The option must sit at index 1 or later and must not be last; e.g. ["app", "--x", "v"]
        // yields "v", while a trailing "--x" or one at index 0 yields null.
        if (index in 1 until arguments.size - 1) {
            return convert(arguments[index + 1])
        }
        return null
    }

    /**
     * Inverted flag: logging is on unless option 8 is present.
     */
    val isLoggingEnabled: Boolean
        get() = !arguments.contains(optionNames[8])

    val isUpdateFailed: Boolean
        get() = arguments.contains(optionNames[2])

    val isDebug: Boolean
        get() = arguments.contains(optionNames[7])

    val isMinimize: Boolean
        get() = arguments.contains(optionNames[6])

    val isWindowMode: Boolean
        get() = arguments.contains(optionNames[1])

    val isUninstallMode: Boolean
        get() = arguments.contains(optionNames[5])

    val isInstallMode: Boolean
        get() = arguments.contains(optionNames[0])

    val isIntegrateIntoSystem: Boolean
        get() = arguments.contains(optionNames[9])

    /**
     * An absent option or a missing value gives an empty string rather than null.
     */
    val installTarget: String
        get() = getArgumentValue(arguments, optionNames[13]).orEmpty()

    val customLogPath: String
        get() = getArgumentValue(arguments, optionNames[3]).orEmpty()

    /**
     * Returns 0 when the option or its value is absent; a non-numeric value makes toLong throw
     * NumberFormatException.
     */
    val waitForPid: Long
        get() = getArgumentValue(arguments, optionNames[12]) { it?.toLong() } ?: 0L

    /**
     * Matches the value against the available API names ignoring case; for an unknown value it
     * prints message 3 followed by the value, then message 0, then one line per available name
     * prefixed by message 1, and returns null.
     */
    val graphicsApi: GraphicsApi?
        get() = getArgumentValue(arguments, optionNames[11]) { value ->
            val api = GraphicsApi.AVAILABLE.firstOrNull { it.name.lowercase() == value?.lowercase() }
            if (value != null && api == null) {
                println(GraphicsApiMessages.messages[3] + value)
                println(GraphicsApiMessages.messages[0])
                GraphicsApi.AVAILABLE.forEach { println(GraphicsApiMessages.messages[1] + it.name) }
            }
            api
        }
}
