package com.jetbrains.toolbox.processes

import java.io.InputStream
import java.nio.ByteBuffer

internal const val BYTES_BUFFER_SIZE = 32 * 1024

internal const val CHAR_BUFFER_SIZE = 16 * 1024

/**
 * Extensions for [InputStream] to read data into the [ByteBuffer].
 * The methods read data into the buffer until the stream yields nothing more or the buffer is full,
 * and return the formal [ReadResult] describing the status of the operations.
 * The methods use the array of the buffer to read.
 */
fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult {
  var len = 0
  do {
    val rd = read(buff.array(), buff.arrayOffset() + buff.position(), minOf(buff.remaining(), available()))
    if (rd > 0) {
      len += rd
      buff.position(buff.position() + rd)
      Thread.yield()
    }
  } while (rd > 0 && buff.hasRemaining())
  return if (len > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}

fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
  var len = 0
  do {
    val rd = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
    if (rd > 0) {
      len += rd
      buff.position(buff.position() + rd)
      Thread.yield()
    }
  } while (rd > 0 && buff.hasRemaining())
  return if (len > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}
