/*
 * Computes SHA-256 digests of byte arrays and formats bytes as colon-separated two-digit uppercase
 * hex, e.g. bytes 0x0A and 0xFF give 0A:FF.
 */
package com.jetbrains.toolbox.util

import java.security.MessageDigest

fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

fun fingerprint(bytes: ByteArray): String = bytes.joinToString(":") { "%02X".format(it) }

/** A fresh digest for each file checked. */
val SHA256: MessageDigest get() = MessageDigest.getInstance("SHA-256")

val SHA512: MessageDigest get() = MessageDigest.getInstance("SHA-512")
