/*
 * Compares version strings piece by piece.
 */
package com.jetbrains.toolbox.datamodel

class Version(private val text: String) : Comparable<Version> {
  /**
   * Splits on dot, dash and plus and drops empty pieces, so "1..2-" gives [1, 2].
   */
  val components: List<String> = text.trim().split('.', '-', '+').filter { it.isNotEmpty() }

  override fun compareTo(other: Version): Int {
    for (i in 0 until maxOf(components.size, other.components.size)) {
      val a = components.getOrNull(i) ?: "0"
      val b = other.components.getOrNull(i) ?: "0"
      val an = a.toLongOrNull()
      val bn = b.toLongOrNull()
      // Numeric pieces compare as numbers and the others as strings, so 10 beats 9. Missing pieces
      // count as "0", so "1.0" equals "1".
      val result = if (an != null && bn != null) an.compareTo(bn) else a.compareTo(b)
      if (result != 0) return result
    }
    return 0
  }

  override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

  /**
   * Trailing "0" pieces are dropped so that "1" and "1.0.0", which compare equal, hash alike.
   */
  override fun hashCode(): Int = components.dropLastWhile { it == "0" }.hashCode()

  override fun toString(): String = text

  companion object {
    val ZERO = Version("0")
  }
}
