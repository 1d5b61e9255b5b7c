/*
 * Wraps a KeychainBackend so that reads and writes of secrets go through one ReentrantLock and
 * failures are logged instead of thrown. A write logs any Throwable at error level and then
 * returns normally. A read logs at info level and returns null. After each read, the handler array
 * shared through WindowsKeychainFixer decides whether ApplicationHandler is invoked. Log message
 * fragments come from a ten-entry XOR-decoded string table built once in the companion.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.Keychain
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class KeychainImpl(private val keyring: KeychainBackend) : Keychain {
  companion object {
    private val strings: Array<String> = decodeStrings()

    // The string table is stored XOR-encoded in two blocks of length-prefixed chunks
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(10)
      var index = 0
      // The first block is five one-char chunks separated by length chars of 1. The second starts
      // with a 24-char chunk and fills the other five slots. One more chunk would overflow the
      // ten-slot array.
      for ((data, firstLength, key) in listOf(Triple("N\u0001N\u0001N\u0001N\u0001N", 1, 119), Triple("[6\u001A\u00189T,o%\u001D\u00023\u0000xp2T\u00053C~}#T\u0001k\u00108#\u001BV\"Hi8<\u0011\u000F5Hmq9\u001481\u0006\u0019;\u0000xp2T\u001D3Yop6\u001D\u0018l\u0000\u0017[6\u001A\u00189T,j2\u0015\u0012vTd}w\u0007\u00135Rilw", 24, 82))) {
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
        chars[0] = (chars[0].code xor 0x5e).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 74
          1 -> 5
          2 -> 38
          3 -> 36
          4 -> 4
          5 -> 114
          else -> 94
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

  override val backend: String = keyring.name
  /**
   * Serialises every backend call on this instance, and the failure logging runs while the lock is
   * still held.
   */
  private val myLock = ReentrantLock()

  override fun writeToKeychain(key: String, secret: String, service: String) {
    myLock.withLock {
      try {
        keyring.setPassword(service, key, secret)
      }
      catch (error: Throwable) {
        // A write failure is reported only here, so callers cannot tell that the secret was not
        // stored.
        Logger.error(error, "${strings[5]}$key${strings[7]}")
      }
    }
  }

  override fun fetchFromKeychain(key: String, service: String): String? {
    // The handlers are read before the lock is taken, so a value set while this call waits has no
    // effect on it.
    val handlers = WindowsKeychainFixer.applicationHandlers
    val password = myLock.withLock {
      try {
        keyring.getPassword(service, key)
      }
      catch (error: Throwable) {
        Logger.info(error, "${strings[9]}$key${strings[8]}${error.message}")
        // Any backend failure looks to the caller the same as a missing entry.
        null
      }
    }
    if (handlers != null) {
      ApplicationHandler.handle("")
    }
    return password
  }
}
