package com.jetbrains.toolbox

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import java.util.UUID

private val stringTable: Array<String> = buildStringTable()

fun userIdOnMachine(): String = MachineSettings.read("", stringTable[1]) ?: run {
    UUID.randomUUID().toString().also { MachineSettings.write("", stringTable[5], it) }
}

fun deviceId(): String {
    var deviceid: String? = MachineSettings.read("", stringTable[6])

    if (deviceid != null) {
        if (!deviceIdIsValid(deviceid)) {
            deviceid = null
        }
    }

    return deviceid ?: generateDeviceId()
}

private fun deviceIdIsValid(deviceId: String): Boolean {
    return Regex(stringTable[9]).matches(deviceId)
}

private fun generateDeviceId(): String {
    val currentDate = LocalDate.now().format(
        DateTimeFormatter.ofPattern(stringTable[0], Locale.US).withDecimalStyle(DecimalStyle.STANDARD))

    val datePart = if(Regex(stringTable[8]).matches(currentDate)) {
        currentDate
    } else {
        null
    } ?: stringTable[3]

    val osDigit = when {
        OS.isWindows() -> "1"
        OS.isMac() -> "2"
        OS.isLinux() -> "3"
        else -> "0"
    }
    val randomNumbers = "" + UUID.randomUUID()

    val deviceId = datePart + osDigit + randomNumbers

    MachineSettings.write("", stringTable[2], deviceId)

    return deviceId
}

// Decodes the string table; each chunk is preceded by its length, the second block uses another key
private fun buildStringTable(): Array<String> {
    val table = arrayOfNulls<String>(10)
    var index = 0
    var data = ""
    var length = data.length
    var chunkLength = 6
    var position = -1
    var key = 118
    var secondBlock = false
    while (true) {
        position++
        table[index++] = decode(key, prepare(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
            chunkLength = data[position].code
            continue
        }
        if (secondBlock) {
            break
        }
        data = ""
        length = data.length
        chunkLength = 8
        position = -1
        key = 11
        secondBlock = true
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x73).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 24
            1 -> 121
            2 -> 54
            3 -> 125
            4 -> 8
            5 -> 57
            else -> 115
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
