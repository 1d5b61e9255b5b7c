/*
 * Joins several filters into one that accepts a type only when every wrapped filter accepts it.
 * Because it is itself an ApplicationFilter, it can be passed wherever one is expected and
 * inherits the three list filters.
 */
package com.jetbrains.toolbox

class ApplicationFilters(private vararg val filters: ApplicationFilter) : ApplicationFilter() {
    override fun accept(applicationType: String): Boolean {
        // all stops at the first filter that rejects. With no filters passed it returns true, so
        // accepting every type; e.g. filters accepting "a" and rejecting "a" give false.
        return filters.all { it.accept(applicationType) }
    }

  companion object {
    // Decoded string constants used by this class
    private val stringTable2 = run {
      var ss = Array(2) { "" }
      var i = 0
      var s = "\u0003\u0001\u0003"
      var length = s.length
      var c = 1.toChar()
      var i1 = -1
      while (true) {
        i1++
        val s1 = decodeString2(60, toXorChars2(s.substring(i1, i1 + c.code)))
        ss[i++] = s1
        i1 += c.code
        if (i1 >= length) break
        c = s[i1]
      }
      ss
    }

    private fun toXorChars2(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x65).toChar()
      }
      return cs
    }

    private fun decodeString2(key: Int, cs: CharArray): String {
      for (index in cs.indices) {
        val mask = when (index % 7) {
          0 -> 119
          1 -> 74
          2 -> 95
          3 -> 12
          4 -> 99
          5 -> 66
          else -> 101
        }
        cs[index] = (cs[index].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
