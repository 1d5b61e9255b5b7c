/*
 * Checks a map of named properties against a JSON query and reports failures as a list of strings.
 * evaluate walks each query key and compares the property's value with the query's expected values
 * through the operators table. It either returns a single entry from strings at once or collects
 * per-check messages. Ordering comparisons go through private Any extensions that choose integer,
 * Version or text order. The companion's init fills strings once, before operators reads its keys.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class Query(private val properties: Map<String, Any> = mapOf()) {
  /**
   * Each lambda gets the property value first and the query's text second. The ordering ones use
   * the private compareTo below, so an Int property 7 against expected "5" compares as 7 vs 5.
   */
  private val operators = mapOf<String, (Any, Any) -> Boolean>(
    strings[6] to { actual: Any, expected: Any -> actual == expected },
    strings[2] to { actual: Any, expected: Any -> actual != expected },
    strings[8] to { actual: Any, expected: Any -> actual.compareTo(expected) > 0 },
    strings[3] to { actual: Any, expected: Any -> actual.compareTo(expected) >= 0 },
    strings[10] to { actual: Any, expected: Any -> actual.compareTo(expected) < 0 },
    strings[5] to { actual: Any, expected: Any -> actual.compareTo(expected) <= 0 }
  )

  /**
   * An empty query returns an empty list. An unknown key or unknown operator ends evaluation with
   * one fixed entry and drops any messages already collected.
   */
  fun evaluate(query: JsonObject): List<String> {
    val flags = ApplicationManagerImpl.flowFlags()
    val errors = mutableListOf<String>()

    for (key in query.keys) {
      if (!properties.keys.contains(key)) {
        return listOf(strings[7])
      }

      val entry = query[key]

      if (entry is JsonObject) {
        var checked = true
        for (k in entry.keys) {
          // The operator under strings[4] is evaluated only when flowFlags returned a value.
          if (k == strings[4] && flags == null) continue
          if (!operators.containsKey(k)) {
            return listOf(strings[14])
          }
          val ops = operators.getValue(k)
          val value = properties.getValue(key)
          if (!ops(value, entry[k]?.jsonPrimitive?.contentOrNull ?: "")) {
            // The message comes from the entry's strings[9] field, with each strings[0] substring
            // replaced by the actual value. A missing message adds an empty string.
            errors.add((entry[strings[9]]?.jsonPrimitive?.contentOrNull ?: "").replace(strings[0], value.toString()))
            // With flags present, the first failure stops this entry's checks and passes it on to
            // the direct comparison below. Without flags, failures are only recorded and the key
            // counts as checked.
            if (flags != null) {
              checked = false
              break
            }
          }
        }
        if (checked) continue
      }

      // Reached for non-object entries and for object entries that failed while flags were
      // present. A missing property or value compares as an empty string.
      val ops = operators.getValue(strings[12])
      if (!ops(properties[key] ?: "", entry?.jsonPrimitive?.contentOrNull ?: "")) {
        return listOf(strings[14])
      }
    }

    return errors
  }

  companion object {
    private val strings = Array(15) { _ -> "" }

    private fun toChunkChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-char chunk gets an extra XOR with 0x77 before the shared step.
        chars[0] = (chars[0].toInt() xor 0x77).toChar()
      }
      return chars
    }

    /**
     * Chars are changed in place. Each one is XORed with flag and with a value from a seven-step
     * cycle chosen by index % 7, so index 8 uses the second value.
     */
    private fun decryptString (flag: Int, s: CharArray): String {
      repeat(s.size) { index ->
        s[index] = (flag xor when(index % 7) {
          0 -> 35
          1 -> 74
          2 -> 85
          3 -> 106
          4 -> 61
          5 -> 92
          else -> 119
        } xor s[index].toInt()).toChar()
      }
      return String(s).intern()
    }

    init {
      // Two blobs of chunks; after the first chunk, each chunk is preceded by its length
      var blob = "Ez\u0001:\u0002\u000El\u0002\u0007l\u0007\u000DleZ\u001FxQ\u0002\u000Cl\u0002\u0005x"
      var blobLength = blob.length
      var chunkLength = 2
      var position = -1
      var key = 67
      var lastBlob = false
      var count = 0

      // A length char of value 3 at position p makes the next chunk p+1 through p+3. When the
      // first blob ends, the second blob is read once with key 7 and a first chunk length of 19.
      while (true) {
        position++
        strings[count++] = decryptString(key, toChunkChars(blob.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < blobLength) {
          chunkLength = blob[position].toInt()
          continue
        }
        if (lastBlob) break
        blob = "q#9\u0003U,\u001E\u0004?7\u001CO2\u0002A 7\u0003N\u0002C9\u0007I(!\u001E[<\u0015\u0002H9\u0001~\u0002A<\u0001~\u0013v(#\u0018S)\u0015I(<\u0019\u001A5\u001FPm?\u0008N"
        blobLength = blob.length
        chunkLength = 19
        position = -1
        key = 7
        lastBlob = true
      }
    }
  }

  private fun Any.compareTo(other: Any): Int {
    // Int on either side takes priority over Version. A String is then parsed as base 10, and
    // non-numeric text throws from String.toInt.
    if (this is Int || other is Int) return this.toInt().compareTo(other.toInt())
    if (this is Version || other is Version) return this.toVersion().compareTo(other.toVersion())
    return this.toString().compareTo(other.toString())
  }

  private fun Any.toInt(): Int {
    // Types other than Number and String become 0.
    return when (this) {
      is Number -> this.toInt()
      is String -> this.toInt(10)
      else -> 0
    }
  }

  private fun Any.toVersion(): Version {
    // Types other than Version and String become Version.ZERO.
    return when (this) {
      is Version -> this
      is String -> Version(this)
      else -> Version.ZERO
    }
  }
}
