/*
 * Stores and clears a user's account id and token in PreferencesStore under its path and key
 * names. A companion decodes a two-entry string table when the class loads.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.PreferencesStore

class IntellijPreferenceManager() {

  companion object {
    // String table decoded once when the class is loaded.
    private val strings: Array<String> = decodeStrings()


    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      // The first chunk is one char long, and the char after it also has code 1, so two one-char
      // chunks fill both slots before the index reaches the string's length of 3.
      val decoded = arrayOfNulls<String>(2)
      var count = 0
      val encodedStrings = "?\u0001?"
      val length = encodedStrings.length
      var c = '\u0001'.code
      val seed = '\u0055'.code
      var index = -1

      while (true) {
        ++index
        val encodedString = encodedStrings.substring(index, index + c)
        val chars = toCharsForDecode(encodedString)
        decoded[count++] = decodeString(seed, chars)
        index += c
        if (index >= length) break
        c = encodedStrings[index].code
      }

      return decoded as Array<String>
    }


    private fun toCharsForDecode(s: String): CharArray {
      val chars = s.toCharArray()
      val length = chars.size
      // Every chunk here is one char long, so each gets the extra XOR with 85 before the
      // positional key is applied.
      if (length < 2) {
        chars[0] = (chars[0].code xor 85).toChar()
      }
      return chars
    }


    private fun decodeString(i: Int, chars: CharArray): String {
      var length = chars.size
      var index = 0

      while (length > index) {
        val ir = when (index % 7) {
          0 -> 18
          1 -> 56
          2 -> 115
          3 -> 18
          4 -> 17
          5 -> 31
          else -> 85
        }
        chars[index] = (ir xor i xor chars[index].code).toChar()
        ++index
      }

      return String(chars).intern()
    }
  }

  /**
   * Writes the account uid under pathName and the token under keyName through putEncrypted;
   * removeIntelliJUserId deletes exactly these two keys.
   */
  fun setIntelliJUserId(accountUid: String, idToken: String) {
    PreferencesStore.putEncrypted(PreferencesStore.pathName, accountUid)
    PreferencesStore.putEncrypted(PreferencesStore.keyName, idToken)
  }

  fun removeIntelliJUserId() {
    PreferencesStore.removeKey(PreferencesStore.pathName)
    PreferencesStore.removeKey(PreferencesStore.keyName)
  }
}
