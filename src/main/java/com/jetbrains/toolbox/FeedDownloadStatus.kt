/*
 * Holds two mutable flags for a feed download and defines equality, hashing and text over exactly
 * those flags.
 */
package com.jetbrains.toolbox

data class FeedDownloadStatus(var successful: Boolean = false, var suppressError: Boolean = false){
  companion object{
    private val feedDownloadStatusStrings = dh(1146816208, 1198481)
  }
  override fun toString(): String {
    return feedDownloadStatusStrings[eh(624697265, 1047699282)]+successful+feedDownloadStatusStrings[eh(454880768, 310299892)]+suppressError
  }

  override fun hashCode(): Int {
    // The hash is 31 times the successful bit plus the suppressError bit. For example, (true,
    // false) gives 31 and (false, true) gives 1, which matches equals comparing the same two
    // fields.
    return  31 * (if (successful) 1 else 0) + (if (suppressError) 1 else 0)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FeedDownloadStatus) return false
    if (successful != other.successful) return false
    if (suppressError != other.suppressError) return false
    return true
  }

}
