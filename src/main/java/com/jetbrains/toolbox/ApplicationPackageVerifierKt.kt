/*
 * Checks a local file against a signature item: the file's length must equal the expected download
 * size, and each checksum whose algorithm name maps to SHA256 or SHA512 must match the file's hex
 * digest, ignoring case. Mismatches go to errorResult, and the log and error text comes from a
 * lazily built strings table.
 */
@file:JvmName("ApplicationPackageVerifierKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import com.jetbrains.toolbox.util.SHA256
import com.jetbrains.toolbox.util.SHA512
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

internal fun verifyChecksums(signatureItem: RemoteSignatureItem, file: File) {
    // Set only after a supported checksum has been checked; if no checksum names a known
    // algorithm, which includes an empty list, the item is rejected.
    var verified = false
    for (checksum in signatureItem.checksums) {
      val algorithm = when (checksum.alg) {
        strings[6] -> SHA256
        strings[11] -> SHA512
        else -> null
      }

      if (algorithm == null) {
        Logger.warn(strings[0] + checksum.alg + strings[8])
        continue
      }

      verifyChecksum(file, algorithm, checksum.value)
      verified = true
    }

    if (!verified) {
      errorResult(strings[1])
    }
  }

  internal fun verifyFileSize(
    signatureItem: RemoteSignatureItem,
    localPackage: File
  ) {
    val expectedDownloadSize = signatureItem.downloadSize
    val actualFileSize = localPackage.length()
    if (actualFileSize != expectedDownloadSize) {
      errorResult(strings[4] + expectedDownloadSize + strings[2] + actualFileSize)
    }
  }

  private fun verifyChecksum(file: File, hashAlgorithm: MessageDigest, expectedChecksum: String) {
    val actual = calcFileHash(file, hashAlgorithm)
    if (!expectedChecksum.equals(actual, ignoreCase = true)) {
      errorResult(strings[9] + file + strings[5] + expectedChecksum + strings[3] + actual)
    }

    Logger.info(strings[7] + file + strings[12] + expectedChecksum + strings[13] + actual)
  }

/**
 * Feeds the file into the digest in 1 MiB chunks and returns the result in hex; a path that is not
 * a regular file is reported through errorResult first.
 */
private fun calcFileHash(file: File, hashAlgorithm: MessageDigest): String {
  if (!file.isFile) {
    errorResult(strings[10] + file)
  }

  val buffer = ByteArray(1024 * 1024)
  FileInputStream(file).use { input ->
    while (true) {
      val chunkSize = input.read(buffer)
      // read returns -1 at the end of the stream, and a result of 0 also ends the loop.
      if (chunkSize > 0) {
        hashAlgorithm.update(buffer, 0, chunkSize)
        continue
      }

      break
    }
  }

  // digest() also resets hashAlgorithm, so the same instance starts clean for its next use.
  return toHex(hashAlgorithm.digest())
}

private val strings by lazy {
  strings("JRkfNxAhVgcQEkU1HTAyJCo1HjI6UVdHGCwiKw4wVBUmGyk=\n" +
          "CRc8Hww=\n" +
          "\n" +
          "IxcUFzA+Vw==\n" +
          "AxkPARI7NA==\n" +
          "VBchNhE9Vwk=\n" +
          "Ux4zAxo6NUEbTA==\n" +
          "DwwdARJC\n" +
          "Hi8dIlcTBld3OxwRMDBXGBFccXY=\n" +
          "CxEATw==\n" +
          "Hi8dIlcTGFM9FR5QNyI3Jj0gLUIHBlcg\n" +
          "UQwnBAU=p./E\n" +
          "Hi8dIgwgSAcGVyA6BAU0Sw==\n" +
          "Ix0wJx4+OFcGV1s1TQ==\n" +
          "MQw6ExMoXx0EF0Yl\n" +
          "JhErNg4+Xg==\n" +
          "BBY+NBwTSzUbEA==\n")
}
