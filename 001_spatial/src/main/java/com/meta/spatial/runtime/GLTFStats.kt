package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import dalvik.annotation.optimization.CriticalNative
import dalvik.annotation.optimization.FastNative
import kotlin.jvm.JvmStatic

/**
 * Process-wide native counters of how glTF bytes were served: memory-mapped from the primary file,
 * a primary asset, a sidecar or a sidecar asset, or copied.
 */
@DoNotStripNative
object GLTFStats {
  /**
   * Values are cumulative since the last reset(); a delta across a reset can be negative.
   */
  data class Snapshot(
      val primaryMmap: Long,
      val primaryAssetMmap: Long,
      val sidecarMmap: Long,
      val sidecarAssetMmap: Long,
      val copyFallback: Long,
  ) {
    /** Subtract a baseline snapshot to get a delta. */
    operator fun minus(other: Snapshot) =
        Snapshot(
            primaryMmap - other.primaryMmap,
            primaryAssetMmap - other.primaryAssetMmap,
            sidecarMmap - other.sidecarMmap,
            sidecarAssetMmap - other.sidecarAssetMmap,
            copyFallback - other.copyFallback,
        )

    /**
     * Copy fallbacks are left out, so this counts only mapped serves.
     */
    val anyMmap: Long
      get() = primaryMmap + primaryAssetMmap + sidecarMmap + sidecarAssetMmap

    val sidecarZeroCopy: Boolean
      get() = sidecarMmap > 0 || sidecarAssetMmap > 0

    /** True when the primary file or primary asset was memory-mapped. */
    val primaryZeroCopy: Boolean
      get() = primaryMmap > 0 || primaryAssetMmap > 0
  }

  @JvmStatic
  fun snapshot(): Snapshot {
    val v = nativeGetStats()
    // Field order must match the native array layout, indices 0 to 4.
    return Snapshot(v[0], v[1], v[2], v[3], v[4])
  }

  @JvmStatic fun reset() = nativeReset()

  @JvmStatic @FastNative external fun nativeGetStats(): LongArray

  @JvmStatic @CriticalNative external fun nativeReset()
}
