/*
 * Exposes a process-wide version counter kept in native code. incAndGet advances it through a
 * native call, and get reads its current value from a shared native buffer.
 */
package com.meta.spatial.core

import dalvik.annotation.optimization.CriticalNative
import dalvik.annotation.optimization.FastNative
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.JvmStatic

@DoNotStripNative
internal object GlobalLastUpdate {
  @JvmStatic @CriticalNative private external fun nativeIncAndGet(): Long

  @JvmStatic @FastNative private external fun nativeGetBuffer(): ByteBuffer

  /**
   * Created on first use and set to native byte order, so getLong(0) reads the first eight bytes
   * in the layout native code wrote.
   */
  private val buffer: ByteBuffer by lazy { nativeGetBuffer().order(ByteOrder.nativeOrder()) }

  fun get(): ULong {
    return buffer.getLong(0).toULong()
  }

  fun incAndGet(): ULong {
    return nativeIncAndGet().toULong()
  }
}
