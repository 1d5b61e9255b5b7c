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
      for ((data, firstLength, key) in listOf(Triple("", 20, 118), Triple("", 22, 77))) {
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
    applicationHandlers = if (ApplicationHandler.currentHandlers() != null) arrayOfNulls(2) else applicationHandlers
  }

  fun rewriteTokens(providers: List<AccountProvider<*, *>>) {
    val handlers = applicationHandlers
    if (OS.isWindows.not()) return // Nothing to do here
    if (storageManager.storage.value.addedServiceNameToAccountTokens) return
    if (providers.isEmpty()) return

    for (provider in providers) {
      for (account in provider.accounts.value) {
        val oldId = when (account) {
          is SpaceAccount -> account.username
          else -> account.id
        }
        Logger.debug(strings[0] + oldId)
        rewriteToken(provider.providerName(), account.id, oldId)
        if (handlers != null) break
      }
      if (handlers != null) break
    }
    rewriteToken(strings[3], strings[1], strings[6])

    storageManager.storage.update { it.copy(addedServiceNameToAccountTokens = true) }
    Logger.info(strings[5])
  }

  private fun rewriteToken(serviceName: String, id: String, oldId: String) {
    val oldCredential = deprecatedKeychain.getPasswordDeprecated(serviceName, oldId)
    if (oldCredential != null) {
      currentKeychain.writeToKeychain(id, oldCredential, serviceName)
    }
    val newCredential = currentKeychain.fetchFromKeychain(id, serviceName)
    if (newCredential == null) {
      Logger.warn(strings[9] + id + strings[2])
    }
    else {
      deprecatedKeychain.setPasswordDeprecated(serviceName, oldId, "")
    }
  }
}
