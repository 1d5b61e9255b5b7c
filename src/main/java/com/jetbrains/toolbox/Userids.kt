/*
 * Provides two persistent machine identifiers stored in the "machine" preferences node: a random
 * UUID and a structured device id. Each reads its stored value first and only creates and saves a
 * new one when none is usable. Preference keys and patterns come from a ten-entry string table
 * that is decoded once, when this file's top-level state is initialized.
 */
package com.jetbrains.toolbox

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import java.util.UUID

private val stringTable: Array<String> = buildStringTable()

/**
 * Returns the stored id if present; otherwise a fresh UUID is saved and returned through also, so
 * the caller gets exactly the value written.
 */
fun userIdOnMachine(): String = PreferencesStore.getPreference("machine", stringTable[1]) ?: run {
    UUID.randomUUID().toString().also { PreferencesStore.putPreference("machine", stringTable[5], it) }
}

fun deviceId(): String {
    var deviceid: String? = PreferencesStore.getPreference("machine", stringTable[6])

    if (deviceid != null) {
        // A stored id that fails the pattern check is treated as absent, so it is replaced by a
        // newly generated one.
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
    // Locale.US with DecimalStyle.STANDARD keeps the digits ASCII whatever the default locale, so
    // the pattern check below is not defeated by localized numerals.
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
    val randomNumbers = UUID.randomUUID().toString()

    // Example: on Linux the id is the date part, then "3", then the 36-character UUID text with
    // its hyphens.
    val deviceId = datePart + osDigit + randomNumbers

    PreferencesStore.putPreference("machine", stringTable[2], deviceId)

    return deviceId
}

// Decodes the string table; each chunk is preceded by its length, the second block uses another key
private fun buildStringTable(): Array<String> {
    val table = arrayOfNulls<String>(10)
    var index = 0
    var data = "\u0017v\u000DF\u001A+\u0006\u001B|%y7+\u0008\u000Aj6b\u001D*L\u000A\u0006^?p;N\u007F\u00010"
    var length = data.length
    var chunkLength = 6
    var position = -1
    var key = 118
    var secondBlock = false
    // The character after each chunk gives the next chunk's length, and position++ steps past it.
    // When the first block runs out, the second block starts at position 0 with a new key and
    // keeps filling from the current index.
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
        data = "f\u0001X\u0004JV\u0008w\u0017K\u001F`W1w\u0001M\u0005O\u0016F@~3O\u0016F@~iH>A`-3\u001FAr_[+x\u000A\u0005;_fF.\u000B\u0019>\u0014`\u000D7OQhA@[X\u0002U*\u0013\u0010\u0010^II!\u000F"
        length = data.length
        chunkLength = 6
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

/**
 * Each character is XORed with key xor a mask chosen by its index modulo 7, so index 8 reuses the
 * mask of index 1.
 */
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
