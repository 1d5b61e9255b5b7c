/*
 * Builds an authorization header for a downloadable item by choosing an account token according to
 * its authenticator's source and token type. getAuthHeaderIfRequired calls getToken, which wraps
 * getTokenOrThrow and turns any thrown failure into null. Every message and match value comes from
 * a string table that buildStrings decodes once, using toMaskedChars and decodeString, before any
 * lookup.
 */
package com.jetbrains.toolbox.download

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.DownloadableItem
import com.jetbrains.toolbox.errorResult

private val strings: Array<String> = buildStrings()

// Decodes the string table from two runs of length-prefixed pieces.
private fun buildStrings(): Array<String> {
    val table = arrayOfNulls<String>(12)
    var count = 0
    var data = ">\u001D>LIy\u0014\u001F\u0016?\u0014Ms\u001C\u000E\u001D{@@l\u0012K\u001C=\u0014XrW\u000E\u001D/QKl\u0005\u0002\u0000>\u0014Ms\u001C\u000E\u001Da\u0014\u0017%\u001C{UZ\u007F\u0018\u001E\u001D/\u0014PoW\u0018\u001A<Z\\xW\u0002\u001D\u0001\"\u0017>\u001D0ZVk\u0019K\u0012.@Qy\u0019\u001F\u001A8UMs\u0005QS\u0006\u0009\u0016:F\\n\u0006\u000A\u00108QJo"
    // Each run starts with a fixed first piece length and key, and pos starts at -1 so the first
    // increment lands on index 0.
    var pieceLength = 46
    var key = 19
    var pos = -1
    var lastChunk = false
    while (true) {
        pos++
        table[count++] = decodeString(key, toMaskedChars(data.substring(pos, pos + pieceLength)))
        pos += pieceLength
        // While data remains, the char at pos gives the next piece's length; at the end the second
        // run is loaded once, then the loop stops.
        if (pos < data.length) {
            pieceLength = data[pos].code
            continue
        }
        if (lastChunk) break
        lastChunk = true
        data = "eFe\u0017\u0012\"ODMdO\u0016(GUF \u001B\u001B7I\u0010GfO\u0003)\u000CQKc\u0000\u0017)X\u0010\\o\u0004\u0007)\u0016\u0010\u0003ZJa\"~G \u000A\u000C3IBXr\u0006\u0011\"\u000CQKc\u0000\u0017)X\u0010AsO\u0011.K^MdO\u000B)\u000AUFt\u000A\u00107^Y[e\u0019~G \u001B\u000D,I^\u0008f\u0000\u0010gXXM \u000B\u000D0B\\Ga\u000B\u0001y"
        pieceLength = 43
        key = 72
        pos = -1
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

private fun toMaskedChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a one-char piece gets the extra 0x64 xor; longer pieces are returned unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x64).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask repeats every seven chars by position and is xored with the run's key before
        // being applied.
        val mask = when (index % 7) {
            0 -> 120
            1 -> 96
            2 -> 72
            3 -> 39
            4 -> 42
            5 -> 15
            else -> 100
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

suspend fun Authenticator.getTokenOrThrow(accountManager: AccountManager): SecureAccountToken {
    return when (source) {
        strings[7] -> {
            // Each branch rejects a token type other than its expected table entry; error throws
            // IllegalStateException with the type appended.
            if (tokenType != strings[5]) error(strings[6] + tokenType)

            with(accountManager.jba.activeAccount.value ?: throw RuntimeException(strings[1])) {
                accountManager.jba.getToken(id)
            }
        }
        strings[9] -> {
            if (tokenType != strings[4]) error(strings[0] + tokenType)

            val enterprise = accountManager.enterprise
            // Only the first enterprise account is used; an empty list throws.
            val account = enterprise.accounts.value.firstOrNull() ?: throw RuntimeException(strings[8])
            enterprise.getToken(account.id)
        }
        else -> throw RuntimeException(strings[3] + this)
    }
}

suspend fun Authenticator.getToken(accountManager: AccountManager): SecureAccountToken? = try {
    this.getTokenOrThrow(accountManager)
} catch (t: Throwable) {
    null
}

/**
 * A null auth means no header; a token lookup that yields null leads to errorResult.
 */
suspend fun DownloadableItem.getAuthHeaderIfRequired(accountManager: AccountManager): String? = when (val auth = this.auth) {
    null -> null
    else -> auth.getToken(accountManager)?.authorizationHeader ?: errorResult(strings[10])
}
