/*
 * Keeps only the items whose application type passes a check that each subclass supplies, for
 * three kinds of items: remote patches, remote feed entries and local feed entries. Each public
 * filter method runs over its list, and an overload picks the item's applicationType and hands it
 * to the abstract check.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

abstract class ApplicationFilter {
  /**
   * The only decision point: all three list filters reduce each item to this string and keep the
   * item exactly when this returns true.
   */
  abstract fun accept(applicationType: String): Boolean

  /**
   * Inside the filter lambdas the compiler picks the overload by the element type, so each list
   * uses its matching overload.
   */
  private fun accept(item: RemotePatchItem): Boolean {
    return accept(item.applicationType)
  }

  private fun accept(item: RemoteFeedItem): Boolean {
    return accept(item.applicationType)
  }

  private fun accept(item: LocalFeedItem): Boolean {
    return accept(item.applicationType)
  }

  /**
   * Builds a new list of the accepted items in their original order and leaves the input list
   * unchanged; an empty input gives an empty result.
   */
  fun filterPatches(list: List<RemotePatchItem>): List<RemotePatchItem> {
    return list.filter { accept(it) }
  }

  fun filterFeeds(list: List<RemoteFeedItem>): List<RemoteFeedItem> {
    return list.filter { accept(it) }
  }

  fun filterLocalItems(list: List<LocalFeedItem>): List<LocalFeedItem> {
    return list.filter { accept(it) }
  }

  companion object {
    // Decoded string constants used by this class
    private val stringTable = run {
      var ss = Array(2) { "" }
      var i = 0
      var s = "\u0015\u0001\u0015"
      var length = s.length
      var c = 1.toChar()
      var i1 = -1
      while (true) {
        i1++
        val s1 = decodeString(62, toXorChars(s.substring(i1, i1 + c.code)))
        ss[i++] = s1
        i1 += c.code
        if (i1 >= length) break
        c = s[i1]
      }
      ss
    }

    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x22).toChar()
      }
      return cs
    }

    private fun decodeString(key: Int, cs: CharArray): String {
      for (index in cs.indices) {
        val mask = when (index % 7) {
          0 -> 36
          1 -> 62
          2 -> 26
          3 -> 91
          4 -> 80
          5 -> 32
          else -> 34
        }
        cs[index] = (cs[index].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
