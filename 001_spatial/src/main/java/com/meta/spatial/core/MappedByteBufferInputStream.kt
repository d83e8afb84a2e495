/*
 * Skip moves the buffer's position forward, and mark and reset use the buffer's own mark, so a
 * stream shares its position with anyone else holding the buffer.
 */
package com.meta.spatial.core

import java.io.InputStream
import java.nio.ByteBuffer

/** An InputStream over a (memory-mapped) pak entry; reads advance the buffer's position. */
class MappedByteBufferInputStream(private val buffer: ByteBuffer) : InputStream() {
  /**
   * Masking with 0xFF turns bytes above 127 into 128..255 rather than negatives, so -1 means only
   * end of stream.
   */
  override fun read(): Int = if (buffer.hasRemaining()) buffer.get().toInt() and 0xFF else -1

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    if (!buffer.hasRemaining()) return -1
    val n = minOf(len, buffer.remaining())
    buffer.get(b, off, n)
    return n
  }

  override fun available(): Int = buffer.remaining()

  override fun skip(n: Long): Long {
    // Negative n skips nothing, and n past the end stops at the limit.
    val k = n.coerceIn(0L, buffer.remaining().toLong()).toInt()
    buffer.position(buffer.position() + k)
    return k.toLong()
  }

  override fun markSupported(): Boolean = true

  override fun mark(readlimit: Int) {
    buffer.mark()
  }

  override fun reset() {
    buffer.reset()
  }
}
