/*
 * Finds application install directories on Linux by reading desktop entry files from the standard
 * application directories, plus one under the home directory when it exists. findInstallDirs walks
 * every desktop file through walkDesktopEntriesLocations, keeps entries whose one field starts
 * with a given prefix, derives a directory from the launcher path and drops paths matching a
 * regex. scan then skips directories that contain a given marker entry and hands the rest to
 * scanApplicationByInstallDir. All literal text comes from three string tables, each built once by
 * decodeTable with its own key cycle and single-character adjustment.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerLinux(locals: LocalChannelProvider): DetectedApplicationsScanner(locals) {
    /**
     * A non-null list replaces the default locations entirely. mutableSetOf keeps first-seen order
     * and collapses the same directory reported by several desktop files.
     */
    fun findInstallDirs(customDesktopEntriesLocations: List<File>? = null): Set<String> {
        val desktopEntriesLocations = customDesktopEntriesLocations ?: getAllDesktopEntriesLocations()
        Logger.debug(strings2[0x0] + desktopEntriesLocations)
        val binPaths = mutableSetOf<String>()
        walkDesktopEntriesLocations(desktopEntriesLocations) { file, desktopFilesParsed ->
            try {
                // An entry lacking the field counts as a mismatch, because null is not true.
                if (desktopFilesParsed[FindInstallDirsStrings[2]]?.startsWith(FindInstallDirsStrings[4]) != true) {
                    return@walkDesktopEntriesLocations
                }

                val path = detectInstallationPath(desktopFilesParsed) ?: return@walkDesktopEntriesLocations

                // Only one leading double quote is stripped, so a trailing quote stays part of the
                // path.
                if (!Regex(FindInstallDirsStrings[0]).containsMatchIn(path)) {
                    val normalizedPath = path.removePrefix("\"")
                    if (normalizedPath !in binPaths) {
                        binPaths.add(normalizedPath)
                    }
                }
            } catch (e: Throwable) {
                // A failure inside one entry is logged at info level and the walk moves on to the
                // next file.
                Logger.info(e, FindInstallDirsStrings[3] + file + FindInstallDirsStrings[1])
            }
        }
        return binPaths
    }
    /**
     * One field gives the launcher path, or a second field when the first starts with the given
     * prefix. For a launcher /a/b/c/run the parent is /a/b/c, and the result is /a/b if c equals
     * the marker name, otherwise /a/b/c.
     */
    private fun detectInstallationPath(desktopFilesParsed: Map<String, String>): String? {
        val execArg = desktopFilesParsed[strings2[0x1]] ?: return null
        val binPath =
            if (execArg.startsWith(strings2[0x5])) {
                desktopFilesParsed[strings2[0x3]] ?: return null
            } else {
                execArg
            }
        // A bare command with no directory part has no parent, so the entry yields null.
        val launcherDir = File(binPath).parentFile ?: return null
        val installDir = if (launcherDir.name == strings2[0x8]) {
            launcherDir.parent
        } else {
            launcherDir.path
        }

        return installDir
    }

    override fun scan() {

        Logger.debug(strings2[0x6])
        for (installDir in findInstallDirs()) {
            // An install directory containing the marker entry is not scanned.
            if ((File(installDir) / strings2[0x2]).exists()) {
                continue
            }

            scanApplicationByInstallDir(installDir)
        }
    }


    companion object {
        /**
         * listFiles returns null for a missing or unreadable directory, which is treated as empty.
         * parseDesktopFile runs before consume is entered, so an exception it throws leaves this
         * loop instead of reaching the callback's handler.
         */
        fun walkDesktopEntriesLocations(
            desktopEntriesLocations: List<File>,
            consume: (String, Map<String, String>) -> Unit
        ) {
            for (desktopEntriesLocation in desktopEntriesLocations) {
                for (desktopFile in desktopEntriesLocation.listFiles { _, name -> name.endsWith(strings[1]) }
                    ?: emptyArray<File>()) {
                    consume(desktopFile.absolutePath, desktopFile.parseDesktopFile())
                }
            }
        }

        @JvmField
        val SNAP_PREFIX: String = strings2[0x7]

        /**
         * Six entries: the first blob is decoded with key 0x3b starting from a one-character
         * chunk, the second with key 0x5b.
         */
        private val strings = decodeTable(0x6, 1, 0x3b, 0x5b, 1, { i, cs -> decodeString(i, cs) }, { s -> xorChars(s) }, "A\u0008}\u0000\u0005\u000Fq\u0003k#\u0001A", "!\u0019\u001Dho\u007F\u001B{K@lan\u001F8\u0005Ctlu\u0019v\u0010Zkno\u0001!")
        /**
         * Standard directories come first; the home entry is appended only when it exists.
         */
        fun getAllDesktopEntriesLocations(): List<File> {
            val homeApplicationDirs = StandardPaths.home / strings[4]
            return if (homeApplicationDirs.exists()) {
                StandardPaths.applicationDirs + homeApplicationDirs
            } else {
                StandardPaths.applicationDirs
            }
        }

        /**
         * Only one-character strings are changed, XORed with 0x3f; longer ones pass through
         * unchanged.
         */
        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 0x2) {
                chars[0x0] = chars[0x0].code.xor(0x3f).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key XOR a value cycling every seven positions, in
         * place. For key 0x3b at index 8, 8 % 7 = 1 picks 0x5f, giving a mask of 0x64.
         */
        private fun decodeString(
            key: Int,
            chars: CharArray
        ): String {
            var i = 0x0
            while (i < chars.size) {
                val ch = chars[i]
                val kc = when (i % 0x7) {
                    0x0 -> 0x68
                    0x1 -> 0x5f
                    0x2 -> 0x5b
                    0x3 -> 0x47
                    0x4 -> 0x21
                    0x5 -> 0x4c
                    else -> 0x3f
                }
                chars[i] = (ch.code.xor((key.xor(kc)))).toChar()
                i++
            }

            return String(chars).intern()
        }
    }
}

/**
 * Seven entries, read through get; an index outside 0 to 6 throws.
 */
private object FindInstallDirsStrings {
    private val buffer = decodeTable(
        0x7,
        13,
        0x2c,
        0x1e,
        11,
        { i, cs -> decodeString(i, cs) },
        { s -> xorChars(s) },
        "my\u0007\u0003(`G/b\u001F\u001Dsc\u000Bbd\u0019StW\u00002}\u000F\u0017\u000A\u0001l\u001E\u0016`S\u001B+h\u0019!\u0001b\u001F\u001Fc\u001C\u0007-yJ\u0001b]\u000Dby\u0002\u0016'X\u000C1f\u001E\u001Cw\u001C\u000C,y\u0018\u000A'",
        "4Z.\$Ya+\u001DZ65\u0001\u0018\u0001\u0018")

    operator fun get(index: Int): String = buffer[index]

    /**
     * Same one-character rule as the class table, using 0x45.
     */
    private fun xorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 0x2) {
            chars[0x0] = chars[0x0].code.xor(0x45).toChar()
        }
        return chars
    }

    /**
     * Same decoding scheme with a different seven-value cycle.
     */
    private fun decodeString(
        key: Int,
        chars: CharArray
    ): String {
        var i = 0x0
        while (i < chars.size) {
            val ch = chars[i]
            val kc = when (i % 0x7) {
                0x0 -> 0x6e
                0x1 -> 0x21
                0x2 -> 0x46
                0x3 -> 0x5f
                0x4 -> 0x2b
                0x5 -> 0x10
                else -> 0x45
            }
            chars[i] = (ch.code.xor((key.xor(kc)))).toChar()
            i++
        }
        return String(chars).intern()
    }

}

/**
 * Nine entries, decoded with decodeString4 and keys 0x4a and 0x7e.
 */
private val strings2 = decodeTable(
        0x9,
        25,
        0x4a,
        0x7e,
        10,
        { i, cs -> decodeString4(i, cs) },
        { s -> xorChars(s) },
        "Z\u0006Prw@!>\u0006MmqVqr\u000C@xwF>p\u0010\u00199\u0004[\u001BFz\u000F0\u0005F|g\u00028j\u0006N7i\\>p\u0004W\u0000Lw\u0001(",
        "\u0005\$yLG4\u0007C98\u001Cy4vCYr\u000BMwcER;\u0001O\$|YXkEO9c_^~\u0016\u0006\u0005\$yLG4\u0003H>y")

private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
        if (chars.size < 0x2) {
            chars[0x0] = chars[0x0].code.xor(0x1b).toChar()
        }
    return chars
}

private fun decodeString4(
        key: Int,
        chars: CharArray
    ): String {
    var i = 0x0
        while (i < chars.size) {
            val ch = chars[i]
            val kc = when (i % 0x7) {
                0x0 -> 0x54
                0x1 -> 0x29
                0x2 -> 0x69
                0x3 -> 0x53
                0x4 -> 0x49
                0x5 -> 0x65
                else -> 0x1b
            }
            chars[i] = (ch.code.xor((key.xor(kc)))).toChar()
            i++
        }
    return String(chars).intern()
}

// Splits two encoded blobs into chunks (each following chunk's length is the char before it)
// and decodes every chunk with the blob's key.
private fun decodeTable(
    size: Int,
    firstLength: Int,
    firstKey: Int,
    secondKey: Int,
    secondLength: Int,
    decode: (Int, CharArray) -> String,
    prepare: (String) -> CharArray,
    firstData: String,
    secondData: String
): Array<String> {
    // size must equal the total chunk count of both blobs. A smaller value overflows the array,
    // and a larger one leaves trailing empty strings.
    val table = Array(size) { "" }
    var index = 0
    var data = firstData
    var chunkLength = firstLength
    var key = firstKey
    var inSecond = false
    // Offset starts at -1 and is advanced before each read, so the first chunk begins at 0 and
    // each later chunk begins just after its length character. With firstLength 1, the chunk is
    // data[0], data[1] gives the next length, and that chunk starts at 2.
    var offset = -1
    while (true) {
        offset++
        table[index++] = decode(key, prepare(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        // Reaching exactly the end of a blob finishes it: the first blob switches to the second,
        // and the second ends the table.
        if (offset < data.length) {
            chunkLength = data[offset].code
        } else if (!inSecond) {
            inSecond = true
            data = secondData
            chunkLength = secondLength
            key = secondKey
            offset = -1
        } else {
            return table
        }
    }
}
