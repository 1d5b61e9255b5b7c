package com.jetbrains.toolbox.download

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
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
    var data = ""
    var pieceLength = '\u0016'.code
    var key = 19
    var pos = -1
    var lastChunk = false
    while (true) {
        pos++
        table[count++] = decodeString(key, toMaskedChars(data.substring(pos, pos + pieceLength)))
        pos += pieceLength
        if (pos < data.length) {
            pieceLength = data[pos].code
            continue
        }
        if (lastChunk) break
        lastChunk = true
        data = ""
        pieceLength = '.'.code
        key = 72
        pos = -1
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

private fun toMaskedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x64).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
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
            if (tokenType != strings[5]) error(strings[6] + tokenType)

            with(accountManager.jba.activeAccount.value as JetBrainsAccount? ?: throw RuntimeException(strings[1])) {
                accountManager.jba.getToken(id)
            }
        }
        strings[9] -> {
            if (tokenType != strings[4]) error(strings[0] + tokenType)

            val enterprise = accountManager.enterprise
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

suspend fun DownloadableItem.getAuthHeaderIfRequired(accountManager: AccountManager): String? = when (val auth = this.auth) {
    null -> null
    else -> auth.getToken(accountManager)?.authorizationHeader ?: errorResult(strings[10])
}
