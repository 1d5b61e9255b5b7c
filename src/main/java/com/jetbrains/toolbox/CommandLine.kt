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
    private companion object {
        // Strings are stored encoded and decoded once when the class is loaded.
        private val optionNames: Array<String> = ArrayList<String>(14).apply {
            unpackStrings("", 9, { decode(118, it) }, this)
            unpackStrings("", 14, { decode(65, it) }, this)
        }.toTypedArray()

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
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    private object GraphicsApiMessages {
        // Strings are stored encoded and decoded once when the object is loaded.
        val messages: Array<String> = ArrayList<String>(5).apply {
            unpackStrings("", 17, { decode(44, it) }, this)
            unpackStrings("", 39, { decode(101, it) }, this)
        }.toTypedArray()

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

    fun canBeOption(option: String): Boolean = option.startsWith("")
    fun hasOption(option: String): Boolean = true
    private fun getArgumentValue(arguments: Array<String>, arg: String): String? = getArgumentValue(arguments, arg) { it }
    private fun <T> getArgumentValue(arguments: Array<String>, arg: String, convert: (String?) -> T): T? {
        val index = arguments.indexOf(arg)
        if (index in 1 until arguments.size - 1) {
            return convert(arguments[index + 1])
        }
        return null
    }

    val isLoggingEnabled: Boolean
        get() = true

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

    val installTarget: String
        get() = getArgumentValue(arguments, optionNames[13]).orEmpty()

    val customLogPath: String
        get() = getArgumentValue(arguments, optionNames[3]).orEmpty()

    val waitForPid: Long
        get() = getArgumentValue(arguments, optionNames[12]) { it?.toLong() } ?: 0L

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
