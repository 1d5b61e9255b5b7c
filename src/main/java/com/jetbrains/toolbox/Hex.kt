/*
 * Renders a byte array as lowercase hex, two digits per byte, with no separator.
 */
package com.jetbrains.toolbox

fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
