/*
 * Lists installations of Visual Studio 2017 and later through a native Win32 enumeration callback,
 * collecting each reported instance as a VisualStudio2017Instance. Any Throwable raised during
 * enumeration, even part-way through, is logged as a warning. In that case the whole result
 * becomes an empty list, so partial results are dropped. The warning text comes from a string
 * table decoded when the object is initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32

import org.tinylog.kotlin.Logger

object VisualStudio2017 {
  private val stringTable: Array<String> = buildStringTable()

  /**
   * Enumerate installed visual studio 2017+ instances
   *
   * There can be multiple instances installed; all of them are collected
   */
  fun enumerateInstances(): List<VisualStudio2017Instance> {
    return try {
      val instances = mutableListOf<VisualStudio2017Instance>()
      // The callback runs once per reported instance. Each value is converted with toString, and
      // the version is trimmed of surrounding whitespace.
      NativeInteropWin32.enumerateVisualStudio2017PlusInstances { instanceId, rawVersion, installPath, displayName ->
        instances.add(
          VisualStudio2017Instance(
            instanceId.toString(),
            rawVersion.toString().trim(),
            installPath.toString(),
            displayName.toString()
          )
        )
      }
      instances
    } catch (e: Throwable) {
      Logger.warn(e, stringTable[4])
      listOf()
    }
  }

  // Decodes the string table; each chunk is preceded by its length, the second block uses another key
  private fun buildStringTable(): Array<String> {
    val table = arrayOfNulls<String>(6)
    var index = 0
    var data = "\u0005\u0001\u0005\u0001\u0005"
    var length = data.length
    var chunkLength = 1
    var position = -1
    var key = 85
    var secondBlock = false
    // Uses the same length-prefixed, two-block scheme as the other tables: six entries, each block
    // starting with a one-character chunk, and keys 85 then 14. Single-character chunks get an
    // extra XOR with 0x69 in prepare.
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
      data = "^/Y~glao\u0009ue2ek:\u000A\u007Fcst`o\u0013rt2Vl<\u0012{}2Sq:\u0003s~2ik<\u0013{\u007Fqev\u0001^"
      length = data.length
      chunkLength = 1
      position = -1
      key = 14
      secondBlock = true
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x69).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 20
        1 -> 31
        2 -> 28
        3 -> 14
        4 -> 11
        5 -> 65
        else -> 105
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
