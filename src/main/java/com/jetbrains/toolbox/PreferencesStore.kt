/*
 * Keeps string values in the Java user preferences tree below one fixed root node, mapping
 * "/"-separated paths to nested, lowercased child nodes. Node and key names are rebuilt at load
 * time from scrambled string tables. putEncrypted and getDecrypted pair a repeating XOR against
 * the PrefsKeyParts bytes with Base64, and both work on the node path from joinedName.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.Locale
import java.util.StringTokenizer
import java.util.prefs.Preferences
import kotlin.experimental.xor

object PreferencesStore {
    init {
        // Java keeps user preferences under user.home, which does not follow HOME: keep them in the home the rest uses
        if (OS.isLinux && System.getProperty("java.util.prefs.userRoot") == null) {
            System.setProperty("java.util.prefs.userRoot", StandardPaths.home.path)
        }
    }

    /**
     * Both parts append to one list in call order, so the indices used by pathName, keyName and
     * nodeFor count across both parts. Those properties must stay declared below this one, because
     * object properties initialize from top to bottom.
     */
    private val prefsStrings: Array<String> = run {
        // The string table is stored in two scrambled parts.
        val strings = mutableListOf<String>()
        unscrambleAll("5\u0002^d\u00015\u00015\u00015\u00015\u00015\u0002Rn", 1, 113, strings)
        unscrambleAll("m\u0001m\u0001m\u0001m\u0001\u001F\u0007\u001B76si\u0019~\u0008\u000E;:p~\u0018r\u001C\u0007@,6tn\u0018u", 1, 41, strings)
        strings.toTypedArray()
    }

    val pathName: String = prefsStrings[14] + prefsStrings[15]
    val keyName: String = prefsStrings[1] + prefsStrings[12] + "tok" + prefsStrings[7]

    private fun joinedName(): String {
        val path = sequence {
            yield("a")
            yield("c")
            yield("c")
            yield(PrefsPathStrings.sequenceStrings[2])
            yield("/")
            yield(PrefsPathStrings.sequenceStrings[1])
        }
        // Turning each piece into chars and joining them is plain concatenation. The embedded "/"
        // makes nodeFor create two nested nodes.
        return path.flatMap { it.asSequence() }.joinToString(separator = "")
    }

    private fun keyBytes(): Sequence<Byte> {
        return PrefsKeyParts.parts().flatMap { it.toByteArray().asSequence() }
    }

    /**
     * Preferences.put rejects a null key or value by throwing, so such calls end silently in the
     * catch, the same as flush failures.
     */
    fun putPreference(path: String, key: String?, value: String?) {
        try {
            val node = nodeFor(path)
            node.put(key, value)
            node.flush()
        } catch (e: Exception) {
            // failures are ignored
        }
    }

    fun getPreference(path: String, key: String?): String? =
        nodeFor(path).get(key, null)

    fun removePreference(path: String, key: String?) {
        val node = nodeFor(path)
        node.remove(key)
        node.flush()
    }

    /**
     * StringTokenizer drops empty tokens, so "Foo//Bar/" walks from the root to "foo" and then to
     * "bar". Lowercasing makes paths that differ only in case share one node.
     */
    private fun nodeFor(path: String): Preferences {
        var node = Preferences.userRoot().node(prefsStrings[13])
        val tokens = StringTokenizer(path, "/")
        while (tokens.hasMoreTokens()) {
            node = node.node(tokens.nextToken().lowercase(Locale.getDefault()))
        }
        return node
    }

    fun removeKey(key: String?) {
        removePreference(joinedName(), key)
    }

    fun putEncrypted(key: String?, value: String) {
        val bytes = value.toByteArray()
        for (i in bytes.indices) {
            // XOR is its own inverse, so getDecrypted undoes this with the same loop after Base64
            // decoding. With a four-byte key, byte 5 uses key byte 1, since 5 mod 4 is 1.
            bytes[i] = (bytes[i] xor keyBytes().elementAt(i % keyBytes().count().toInt())).toByte()
        }
        putPreference(joinedName(), key, String(Base64.getEncoder().encode(bytes)))
    }

    fun getDecrypted(key: String?): String {
        val encrypted = getPreference(joinedName(), key)
        val decrypted = Base64.getDecoder().decode(encrypted)
        for (i in decrypted.indices) {
            decrypted[i] = (decrypted[i] xor keyBytes().elementAt(i % keyBytes().count().toInt())).toByte()
        }
        return String(decrypted)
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
            // A length char is read only when more chars follow, and the loop stops once a chunk
            // ends at or past the end of data.
            chunkSize = data[index].code
        }
    }

    private fun unscrambleChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only one-char chunks get this extra XOR before the positional pass. Longer chunks pass
        // through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2f).toChar()
        }
        return chars
    }

    private fun unscrambleString(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every seven chars, so index 7 reuses the constant of index 0.
            val k = when (i % 7) {
                0 -> 70
                1 -> 113
                2 -> 112
                3 -> 54
                4 -> 34
                5 -> 95
                else -> 47
            }
            chars[i] = (chars[i].code xor (seed xor k)).toChar()
        }
        return String(chars).intern()
    }
}
