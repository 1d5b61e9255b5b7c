/*
 * Prepares the environment map of a ProcessBuilder for a child process. On Windows it replaces the
 * inherited variables with the current user's environment, and on Linux it rewrites prefixed
 * variables. On both it then sets a build version entry and overlays the caller's entries. Every
 * name, prefix and log text comes from a string table that is decoded once, when the object
 * initializes. That table must exist before the fields that index into it.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Win32Integration
import org.tinylog.kotlin.Logger

object ProcessRunnerEnvironment {
  // Scrambled string table, decoded once when the object is loaded
  private val strings: Array<String> = decodeStrings()

  private val UNSET_ENV_VAR_MAGIC_VALUE = strings[1]

  private val prefix = strings[10]

  /**
   *  Removes all prefixed variables and applies each of them under its name without the prefix:
   *  that variable is removed when the value is the special unset marker, otherwise it is set to the value
   */
  private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
    // The keys are copied first because the loop removes entries from the map it is iterating
    // over.
    val variables = environment.keys.toList()
    for (variable in variables) {
      if (!variable.startsWith(strings[4])) continue
      // A missing value is treated as empty.
      val value = environment[variable].orEmpty()
      environment.remove(variable)
      val originVar = variable.removePrefix(prefix)
      if (value == strings[3]) {
        Logger.info(strings[5] + originVar)
        environment.remove(originVar)
      }
      else {
        Logger.info(strings[11] + originVar + strings[7] + value)
        environment[originVar] = value
      }
    }
  }

  fun prepareUserEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): Map<String, String> {
    val environment = builder.environment()
    if (OS.isWindows()) {
      // If reading the user environment fails, the error is logged and the inherited environment
      // is kept.
      runCatching { Win32Integration.getCurrentUserEnvironment() }.fold(
        onSuccess = { userEnvironment ->
          environment.keys.minus(userEnvironment.keys).forEach(environment::remove)
          userEnvironment.forEach { (key, value) -> environment[key] = value }
          environment.putAll(userEnvironment)
        },
        onFailure = {
          Logger.error(it, strings[0] + it.message)
        }
      )
    }
    else if (OS.isLinux()) {
      // undo the renamed variables on Linux
      unsetCustomizedEnvironmentVariables(environment)
    }
    // This entry is set after the platform adjustments, and the caller's entries are applied after
    // it, so the caller's entries win on any clash.
    environment[strings[9]] = Build.version
    environment.putAll(additionalEnvironment)
    // This is the builder's own map, so later edits reach the started process.
    return environment
  }

  // Each part holds length-prefixed entries; the length of the first entry is given separately
  private fun decodeStrings(): Array<String> {
    // The size must equal the total number of entries in both parts, or the loop overruns or
    // leaves nulls behind the unchecked cast.
    val table = arrayOfNulls<String>(13)
    var count = 0
    for ((blob, firstLength, key) in listOf(Triple("\"-N\u000F\u0017%\u000B\u0013)A\u0005X%C\u0004lU\u0012\u001D#\u000C\u0012lE\u000F\u000E8Y\u000E\"M\u0004\u0016%\u0007A8H\u0004X!Y\u000E+R\u0000\u0015vXA#W\u000FX8XA'E\u0011\u000Ck\u000B\u000D5\u0003o-:\u001Es>\u0019n2=\u0005\u0001\u0005\u000D5\u0003o-:\u001Es>\u0019n2=\u0005\u00115\u0003o-:\u001Es>\u0003r(?\u0018e \u0000\u007F\u001C\$\"V\u0008\u000A>E\u000C)N\u0015X'J\u0013%A\u0003\u00144\u000B\u0014\"S\u0004\u000Ck\u000B\u0001\u0005", 63, 98), Triple("^n\u001F\u0001\u001A\u000F*\u001Cp2%\u0001l!\u0005z,4\u0007{0\u0011*\u001Cp2%\u0001l!\u001Cm7 \u0007z?\u001F`\u001A;=I\u0017\u0015!Z\u00136Q\u000AG8U\u000C:^\u001C\u000B+\u0014\u000D6KDG\u0001\u001A", 3, 125))) {
      var length = firstLength
      var index = 0
      while (true) {
        // For example, with a first length of 3, characters 0 to 2 form the entry, character 3
        // holds the next entry's length, and that entry starts at index 4.
        table[count++] = unscramble(key, prepare(blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) break
        length = blob[index].code
        index++
      }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Single-character entries get an extra XOR before they are unscrambled.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x49).toChar()
    }
    return chars
  }

  private fun unscramble(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask repeats every seven characters. At index 8 the mask is 46, so with key 98 the
      // character is XORed with 98 xor 46 = 76.
      val mask = when (index % 7) {
        0 -> 3
        1 -> 46
        2 -> 66
        3 -> 3
        4 -> 26
        5 -> 51
        else -> 73
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
