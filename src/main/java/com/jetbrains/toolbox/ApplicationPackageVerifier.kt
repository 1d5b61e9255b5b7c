/*
 * Compares remote feed items by their shared checksums and checks a downloaded package against a
 * signature, testing the file size before the checksums; the helper functions report mismatches
 * through errorResult.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteChecksum
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import java.io.File

object ApplicationPackageVerifier {
  fun isSameBySignature(
    feedItem: RemoteFeedItem,
    localFeedItem: RemoteFeedItem
  ): Boolean {
    val otherChecksums: List<RemoteChecksum> = feedItem.checksums
    return localFeedItem.checksums.any { otherChecksums.any { checksum -> checksum == it } }
  }

  internal fun verify(signature: RemoteSignatureItem, localPackage: File) {
    verifyFileSize(signature, localPackage)
    verifyChecksums(signature, localPackage)
  }
}
