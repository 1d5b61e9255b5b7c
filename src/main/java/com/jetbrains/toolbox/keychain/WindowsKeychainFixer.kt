/*
 * Moves Windows account tokens from a deprecated keychain into the current Keychain, re-keyed from
 * an old id to the account id. A storage flag records completion so the move runs only once.
 * rewriteTokens walks the providers' accounts and calls rewriteToken for each, then migrates one
 * more fixed entry, then sets the flag. rewriteToken copies a token, verifies it by reading it
 * back, and only then blanks the old entry. The companion also holds a handler array that
 * KeychainImpl reads after each fetch.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class WindowsKeychainFixer(
  private val storageManager: StorageManager,
  private val deprecatedKeychain: DeprecatedWindowsKeychainBackend = DeprecatedWindowsKeychainBackend(),
  private val currentKeychain: Keychain,
) {
  companion object {
    private val strings: Array<String> = decodeStrings()

    @JvmStatic
    var applicationHandlers: Array<ApplicationHandler?>? = null

    // The string table is stored XOR-encoded in two blocks of length-prefixed chunks
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(11)
      var index = 0
      for ((data, firstLength, key) in listOf(Triple("t-\u0017\u0013S\u000FIM*\u0004ZV\u000D\u0010Z*\u0000\u0013SH\u001DV)\u0004\u0014\u001D\u0007\u000F\u0019\u000EI0\u000E\u0002DE\u0019X1\u0012\u000DR\u001A\u000D&\u0019+\u0012ZS\u0007\u001D\u0019+\u000FZI\u0000\u000C\u0019)\u0004\u0003^\u0000\u0008P,A\u001B[\u001C\u000CKb\u0015\u0012XH\u0004V4\u0004\u0007m-\u000E\u0016_\u0007\u0011\u0001\u000B", 29, 118), Triple("V\u0011?am6+a\u0011;(hs&m\u0012?/us3p\u001Cz2r< g\u001Dz4h77pY.)c: \"\u000A?3p:1gY4 k6!\u000Er\u000B59\u007F~\"c\u000A)6i!6\u00010\u00010%A\u00184/i'rd\u00104%&':gY7.p66\"\u0012?8e;3k\u0017z5i87lY\u00010", 56, 77))) {
        var position = 0
        var chunkLength = firstLength
        while (true) {
          result[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
          position += chunkLength
          if (position >= data.length) break
          chunkLength = data[position].code
          position++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1f).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 79
          1 -> 52
          2 -> 23
          3 -> 12
          4 -> 75
          5 -> 30
          else -> 31
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

  init {
    // This is a fresh two-slot array when current handlers exist. Otherwise the previous value
    // stays, so one earlier construction leaves it set for all later ones.
    applicationHandlers = if (ApplicationHandler.currentHandlers() != null) arrayOfNulls(2) else applicationHandlers
  }

  fun rewriteTokens(providers: List<AccountProvider<*, *>>) {
    val handlers = applicationHandlers
    if (OS.isWindows.not()) return // Nothing to do here
    // The flag is set at the end of this method, so later calls stop here.
    if (storageManager.storage.value.addedServiceNameToAccountTokens) return
    if (providers.isEmpty()) return

    for (provider in providers) {
      for (account in provider.accounts.value) {
        // Space accounts were stored under the username, and others under the id, so for those the
        // old and new keys are the same.
        val oldId = when (account) {
          is SpaceAccount -> account.username
          else -> account.id
        }
        Logger.debug(strings[0] + oldId)
        rewriteToken(provider.providerName(), account.id, oldId)
        // With handlers set, only the first account of the first provider is rewritten before the
        // fixed entry.
        if (handlers != null) break
      }
      if (handlers != null) break
    }
    rewriteToken(strings[3], strings[1], strings[6])

    // The flag is written even when rewriteToken only logged a warning, so those tokens are not
    // tried again.
    storageManager.storage.update { it.copy(addedServiceNameToAccountTokens = true) }
    Logger.info(strings[5])
  }

  private fun rewriteToken(serviceName: String, id: String, oldId: String) {
    val oldCredential = deprecatedKeychain.getPasswordDeprecated(serviceName, oldId)
    if (oldCredential != null) {
      currentKeychain.writeToKeychain(id, oldCredential, serviceName)
    }
    // Reading back covers both a fresh copy and an entry already moved by an earlier run.
    val newCredential = currentKeychain.fetchFromKeychain(id, serviceName)
    if (newCredential == null) {
      Logger.warn(strings[9] + id + strings[2])
    }
    else {
      // The old entry is blanked only when the new one exists, so a failed write leaves the old
      // token in place.
      deprecatedKeychain.setPasswordDeprecated(serviceName, oldId, "")
    }
  }
}
