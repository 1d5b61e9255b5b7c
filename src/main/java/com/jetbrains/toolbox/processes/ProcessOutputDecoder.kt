package com.jetbrains.toolbox.processes

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

class ProcessOutputDecoder(
  charset: Charset,
  private val outputBuff: CharBuffer,
  private val callback: (message: String) -> Unit,
) {
  private val decoder: CharsetDecoder = charset.newDecoder().apply {
    onMalformedInput(CodingErrorAction.REPLACE)
    onUnmappableCharacter(CodingErrorAction.REPLACE)
    replaceWith("\uFFFD")
  }

  /**
   * Decodes bytes in the buffer to string and passes the complete lines to the callback
   */
  fun decode(buff: ByteBuffer) {
    buff.flipped {
      decoder.decode(buff, outputBuff, false)
    }

    // Everything up to and including the last line break is handed over, the rest stays in the buffer
    outputBuff.flipped {
      val i = it.lastIndexOfAny(charArrayOf('\r', '\n'))
      if (i >= 0) {
        callback.invoke(it.subSequence(0, i + 1).toString())
        it.position(i + 1)
      }
    }

    if (buff.remaining() < buff.capacity() * 2 / 3) {
      force()
    }
    if (outputBuff.remaining() < outputBuff.capacity() * 2 / 3) {
      force()
    }
  }

  /**
   * Passes all remaining decoded strings, appended to the [outputBuff], to the callback
   */
  fun force() {
    outputBuff.flipped {
      val str = it.toString()
      if (str.isNotEmpty()) {
        callback.invoke(str)
      }
    }
    outputBuff.clear()
  }

  /**
   * Decodes remaining bytes in the buffer and call final flush
   */
  fun end(buff: ByteBuffer) {
    buff.flipped {
      decoder.decode(buff, outputBuff, true)
    }
    decoder.flush(outputBuff)
    force()
  }

  /**
   * Flips the buffer, executes [block] on it and then compacts it
   */
  private inline fun <R> ByteBuffer.flipped(block: (ByteBuffer) -> R): R = flip().run {
    try {
      block(this)
    } finally {
      compact()
    }
  }

  /**
   * Flips the buffer, executes [block] on it and then compacts it
   */
  private inline fun <R> CharBuffer.flipped(block: (CharBuffer) -> R): R = flip().run {
    try {
      block(this)
    } finally {
      compact()
    }
  }
}
