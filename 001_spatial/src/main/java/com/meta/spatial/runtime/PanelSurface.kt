/*
 * Creates the native resources behind a panel: an optional texture, an optional swapchain and the
 * Android Surface that content is drawn into. Construction picks one of three paths. It can use
 * the swapchain's own Android surface directly, use a native image reader that writes into the
 * swapchain (and into the texture if one exists), or use an image reader that writes into the
 * texture alone. Calling destroy frees the reader, swapchain, texture and surface, then nulls them
 * so repeated calls do nothing.
 */
package com.meta.spatial.runtime

import android.graphics.Color
import android.view.Surface
import com.meta.spatial.core.DoNotStripNative

/**
 * Internal class that hold JNI references to Swapchains, textures and other native resources.  Do
 * not access directly, is intended for internal use only.
 */
@DoNotStripNative
class PanelSurface(
    scene: Scene,
    val widthInPx: Int,
    val heightInPx: Int,
    val mips: Int,
    val samplerConfig: SamplerConfig = PanelConfigOptions.DEFAULT_PANEL_SAMPLER,
    val useSwapchain: Boolean,
    val useTexture: Boolean,
    val fragmentShader: String = "",
    val isProtected: Boolean = false,
) {
  /**
   * Native image reader handle. It stays 0 on the direct Android-swapchain path, which lets
   * destroy skip the native release.
   */
  private var surfaceHandle_ = 0L
  var texture: SceneTexture? = null
  var swapchain: SceneSwapchain? = null
  var surface: Surface? = null

  private external fun nativeCreateImageReaderSwapchain(
      scene: Long,
      w: Int,
      h: Int,
      swapchain: Long,
      textureHandle: Long,
      fragmentShader: String,
  ): Long

  private external fun nativeCreateImageReader(
      scene: Long,
      w: Int,
      h: Int,
      textureHandle: Long,
      fragmentShader: String,
  ): Long

  private external fun nativeImageReaderDestroy(imageReader: Long)

  private external fun nativeImageReaderGetSurface(imageReader: Long): Surface

  init {
    // A negative mips value means the count is computed from the size; the direct-surface check
    // below still tests the raw `mips`.
    val generatedLocalMips =
        // calculate mips if < 0
        if (mips < 0) {
          SceneTexture.calculateMips(widthInPx, heightInPx)
        } else {
          mips
        }

    texture =
        if (!useSwapchain || useTexture) {
          SceneTexture(
              widthInPx,
              heightInPx,
              generatedLocalMips,
              samplerConfig,
              color = Color.valueOf(Color.BLACK),
          )
        } else {
          null
        }

    if (useSwapchain) {
      // The direct path is taken only with exactly one mip, no fragment shader and no texture.
      if (mips == 1 && fragmentShader == "" && !useTexture) {
        // No fragment shader, only external texture, use android surface directly
        swapchain = SceneSwapchain.createAsAndroid(widthInPx, heightInPx, isProtected)
        surfaceHandle_ = 0
        surface = swapchain?.surface!!
      } else {
        swapchain = SceneSwapchain.create(widthInPx, heightInPx, mips)
        // The reader gets texture handle 0 when no texture was created.
        surfaceHandle_ =
            nativeCreateImageReaderSwapchain(
                scene.handle,
                widthInPx,
                heightInPx,
                swapchain?.nativeHandle()!!,
                texture?.handle ?: 0,
                fragmentShader,
            )
        surface = nativeImageReaderGetSurface(surfaceHandle_)
      }
      // The sampler is applied on both swapchain paths.
      swapchain?.updateSampler(samplerConfig)
    } else {
      swapchain = null
      // Texture-only path; the texture is non-null here because `!useSwapchain` forced its
      // creation above.
      surfaceHandle_ =
          nativeCreateImageReader(
              scene.handle,
              widthInPx,
              heightInPx,
              texture!!.handle,
              fragmentShader,
          )
      surface = nativeImageReaderGetSurface(surfaceHandle_)
    }
  }

  fun destroy() {
    // The reader is freed first, and only when it exists; nulling the fields afterwards makes
    // repeated calls do nothing.
    if (surfaceHandle_ != 0L) {
      nativeImageReaderDestroy(surfaceHandle_)
      surfaceHandle_ = 0L
    }
    swapchain?.destroy()
    texture?.destroy()
    surface?.release()
    swapchain = null
    texture = null
    surface = null
  }
}
