/*
 * Identifies a feed by its URL, an optional authenticator and a skip flag. Equality and hashing
 * cover all three fields, and toString joins them with labels from feedLocationStrings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator

data class FeedLocation(val url: String, val authenticator: Authenticator? = null, val shouldSkipUpdateWhenUnauthorized: Boolean = false){
  companion object{
    private val feedLocationStrings = dh(181295789, 5022365)
}

  override fun toString(): String {
    return feedLocationStrings[eh(1504807286, 2864613435)]+url+feedLocationStrings[eh(1751982402, 865718012)] +authenticator+feedLocationStrings[eh(740245191, 3819677599)]+shouldSkipUpdateWhenUnauthorized
  }

  override fun hashCode(): Int {
    // The url hash is folded with the authenticator hash, which is 0 when null, and then with the
    // flag bit, using the same three fields as equals. Equal locations therefore always hash
    // alike.
    return 31 * (url.hashCode() * 31 + (authenticator?.hashCode() ?: 0)) + (if (shouldSkipUpdateWhenUnauthorized) 1 else 0)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FeedLocation) return false
    if (url != other.url) return false
    if (authenticator != other.authenticator) return false
    if (shouldSkipUpdateWhenUnauthorized != other.shouldSkipUpdateWhenUnauthorized) return false
    return true
  }

}
