/*
 * Owns one native swapchain handle, created by the companion factories, and passes it to native
 * calls for the surface, the platform swapchain and sampler updates. Handle 0 marks a destroyed
 * swapchain. finalize hands the object to MainThreadCleanup, so destroy also runs when an object
 * that was never destroyed explicitly is finalized.
 */
package com.meta.spatial.runtime

import android.view.Surface

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle

@DoNotStripNative @HoldsNativeHandle
class SceneSwapchain(handle: Long) {
  var handle = handle
    private set

  /**
   * Queries native code on every read, and the result may be null.
   */
  val surface get() = nativeGetSurface(handle)

  fun destroy() {
    // Resetting the handle to 0 makes repeat calls, including the one scheduled from finalize, do
    // nothing.
    if (handle != 0L) {
      nativeDestroy(handle)
      handle = 0L
    }
  }

  fun nativeHandle(): Long = handle
  fun platformHandle(): Long = nativeGetPlatformSwapchain(handle)

  fun updateSampler(sampler: SamplerConfig) {
    // Unpacks the sampler's enum fields into their integer codes, in the order nativeUpdateSampler
    // declares.
    nativeUpdateSampler(
        handle,
        sampler.magFilter.filter,
        sampler.minFilter.filter,
        sampler.mipmapMode.filter,
        sampler.addressModeU.mode,
        sampler.addressModeV.mode,
        sampler.lodBias)
  }

  protected fun finalize() {
    MainThreadCleanup.scheduleCleanup(this) { swapchain ->
      (swapchain as SceneSwapchain).destroy()
    }
  }

  @DoNotStripNative
  companion object {
    @Suppress("UNUSED")
    fun createAsAndroid(width: Int, height: Int, isProtected: Boolean = false): SceneSwapchain {
      return SceneSwapchain(nativeCreateAsAndroid(width, height, isProtected))
    }

    fun create(width: Int, height: Int, numberOfMips: Int): SceneSwapchain {
      return SceneSwapchain(nativeCreate(width, height, numberOfMips))
    }

    private external fun nativeCreateAsAndroid(w: Int, h: Int, isProtected: Boolean): Long
    private external fun nativeCreate(width: Int, height: Int, numberOfMipmaps: Int): Long
  }

  private external fun nativeGetSurface(swapchain: Long): Surface?
  private external fun nativeGetPlatformSwapchain(swapchain: Long): Long
  private external fun nativeDestroy(swapchain: Long)
  private external fun nativeUpdateSampler(
      swapchain: Long,
      magFilter: Int,
      minFilter: Int,
      mipmapMode: Int,
      addressModeU: Int,
      addressModeV: Int,
      lodBias: Float)
}
