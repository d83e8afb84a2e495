package com.meta.spatial.runtime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.Image
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import java.nio.ByteBuffer

@DoNotStripNative
@HoldsNativeHandle
class SceneTexture {
  companion object {
    const val DEFAULT_TEXTURE_SIZE = 256

    @JvmStatic
    @DoNotStripNative
    external fun nativeDestroyStatic(handle: Long)

    @Deprecated(message = "Use SceneTexture constructor and SceneTexture.update instead.")
    fun createFromPlatformImage(
        w: Int,
        h: Int,
        mips: Int,
        platformImage: Long,
        samplerConfig: SamplerConfig = SamplerConfig(),
    ): SceneTexture {
      // Always throws. It is kept only so that existing callers still compile.
      throw UnsupportedOperationException(
          "createFromPlatformImage is deprecated. Use SceneTexture constructor and SceneTexture.update instead.")
    }

    @JvmStatic
    @JvmOverloads
    fun fromResource(
        context: Context,
        resourceId: Int,
        targetWidth: Int? = null,
        targetHeight: Int? = null,
        scale: Float? = null,
        samplerConfig: SamplerConfig = SamplerConfig(),
    ): SceneTexture {
      // Validate inputs
      require(targetWidth == null || targetWidth > 0) {
        "targetWidth must be positive, got $targetWidth"
      }
      require(targetHeight == null || targetHeight > 0) {
        "targetHeight must be positive, got $targetHeight"
      }
      require(scale == null || scale > 0) { "scale must be positive, got $scale" }

      // Try to load as bitmap first - this avoids any resource scaling
      val bitmapOptions = BitmapFactory.Options().apply { inScaled = false }
      // inScaled = false keeps the resource at its stored pixel size. No density scaling is
      // applied. The call returns null for non-bitmap resources such as XML drawables, which fall
      // through to the drawable path.
      val originalBitmap =
          BitmapFactory.decodeResource(context.resources, resourceId, bitmapOptions)

      return if (originalBitmap != null) {
        // For bitmap resources, use fromBitmapWithScaling to avoid any resource scaling
        fromBitmapWithScaling(originalBitmap, targetWidth, targetHeight, scale, samplerConfig)
      } else {
        // For non-bitmap drawables, render into a bitmap of the requested size
        val drawable =
            context.getDrawable(resourceId)
                ?: throw IllegalArgumentException(
                    "Failed to load resource $resourceId. Ensure it is a valid drawable resource.")

        val bitmap = drawableToBitmap(drawable, targetWidth, targetHeight, scale)
        // The constructor has already copied the pixels, so the temporary bitmap can be recycled
        // at once.
        SceneTexture(bitmap, samplerConfig).also { bitmap.recycle() }
      }
    }

    private fun drawableToBitmap(
        drawable: Drawable,
        targetWidth: Int?,
        targetHeight: Int?,
        scale: Float?,
    ): Bitmap {
      // Get the intrinsic size of the drawable
      val intrinsicWidth = drawable.intrinsicWidth
      val intrinsicHeight = drawable.intrinsicHeight

      // Drawables with no intrinsic size report a non-positive value. Those fall back to
      // DEFAULT_TEXTURE_SIZE.
      val baseWidth = if (intrinsicWidth > 0) intrinsicWidth else DEFAULT_TEXTURE_SIZE
      val baseHeight = if (intrinsicHeight > 0) intrinsicHeight else DEFAULT_TEXTURE_SIZE

      // Calculate final dimensions based on parameters
      val (finalWidth, finalHeight) =
          when {
            // Both targets are needed. A single target dimension is ignored, and sizing falls
            // through to scale or to the base size.
            targetWidth != null && targetHeight != null -> {
              // Use exact target dimensions
              targetWidth to targetHeight
            }
            scale != null -> {
              // Apply scale to base dimensions
              val scaleWidth = (baseWidth * scale).toInt().coerceAtLeast(1)
              val scaleHeight = (baseHeight * scale).toInt().coerceAtLeast(1)
              scaleWidth to scaleHeight
            }
            else -> {
              // Otherwise, use the base size
              baseWidth to baseHeight
            }
          }

      return Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888).also { bitmap ->
        val canvas = Canvas(bitmap)
        // The drawable is stretched to fill the whole bitmap, so its aspect ratio is not kept.
        drawable.setBounds(0, 0, finalWidth, finalHeight)
        drawable.draw(canvas)
      }
    }

    @JvmStatic
    @JvmOverloads
    fun fromBitmapWithScaling(
        originalBitmap: Bitmap,
        targetWidth: Int? = null,
        targetHeight: Int? = null,
        scale: Float? = null,
        samplerConfig: SamplerConfig = SamplerConfig(),
    ): SceneTexture {
      val baseWidth = if (originalBitmap.width > 0) originalBitmap.width else DEFAULT_TEXTURE_SIZE
      val baseHeight =
          if (originalBitmap.height > 0) originalBitmap.height else DEFAULT_TEXTURE_SIZE

      // Calculate final dimensions based on parameters
      val (finalWidth, finalHeight) =
          when {
            // As with drawables, a single target dimension is ignored here.
            targetWidth != null && targetHeight != null -> {
              // Use exact target dimensions
              targetWidth to targetHeight
            }
            scale != null -> {
              // Apply scale to base dimensions
              val scaleWidth = (baseWidth * scale).toInt().coerceAtLeast(1)
              val scaleHeight = (baseHeight * scale).toInt().coerceAtLeast(1)
              scaleWidth to scaleHeight
            }
            else -> {
              // Otherwise, use the original size
              baseWidth to baseHeight
            }
          }

      // Only scale if dimensions actually changed
      val needsScaling = originalBitmap.width != finalWidth || originalBitmap.height != finalHeight
      val bitmapToUse =
          if (needsScaling) {
            Bitmap.createScaledBitmap(originalBitmap, finalWidth, finalHeight, true)
          } else {
            originalBitmap
          }

      return SceneTexture(bitmapToUse, samplerConfig).also {
        // Only the scaled copy made here is recycled. The caller's bitmap is left as it was and
        // still belongs to the caller.
        if (bitmapToUse != originalBitmap) {
          bitmapToUse.recycle()
        }
      }
    }

    @JvmStatic
    private external fun nativeLoadFile(
        assetPath: String,
        magFilter: Int,
        minFilter: Int,
        mipmapMode: Int,
        addressModeU: Int,
        addressModeV: Int,
        lodBias: Float,
    ): Long

    @JvmStatic
    @JvmOverloads
    fun loadFile(assetPath: String, samplerConfig: SamplerConfig = SamplerConfig()): SceneTexture? {
      val handle =
          nativeLoadFile(
              assetPath,
              samplerConfig.magFilter.filter,
              samplerConfig.minFilter.filter,
              samplerConfig.mipmapMode.filter,
              samplerConfig.addressModeU.mode,
              samplerConfig.addressModeV.mode,
              samplerConfig.lodBias)
      // A zero handle means the native load failed, and it is reported as null.
      return if (handle != 0L) {
        return SceneTexture(handle)
      } else {
        null
      }
    }

    /**
     * Counts levels down to 1x1, halving each side and clamping it at 1. For example, 256x64
     * halves through 128x32 and so on to 1x1, giving 9 levels. A 1x1 texture gives 1.
     */
    fun calculateMips(w: Int, h: Int): Int {
      var mips = 1
      var currentW = w
      var currentH = h
      while (currentW != 1 || currentH != 1) {
        currentW = maxOf(1, currentW shr 1)
        currentH = maxOf(1, currentH shr 1)
        mips++
      }
      return mips
    }
  }

  private external fun nativeCreateTexture(
      w: Int,
      h: Int,
      mips: Int,
      magFilter: Int,
      minFilter: Int,
      mipmapMode: Int,
      addressModeU: Int,
      addressModeV: Int,
      lodBias: Float,
  ): Long

  private external fun nativeUpdate(
      texture: Long,
      bb: ByteBuffer,
      w: Int,
      h: Int,
      plane0_stride: Int,
  )

  private external fun nativeUpdateARGB(texture: Long, argb: Int)

  private external fun nativeClear(texture: Long, r: Float, g: Float, b: Float, a: Float)

  private external fun nativeReadAverageColor(
      texture: Long,
      sampleMipLevel: Int,
      jitterX: Float,
      jitterY: Float,
      outColor: FloatArray,
  ): Boolean

  /**
   * Reads the average color of the texture into [outColor] and supports jittering of the sample
   * position. Returns false if the texture has no native handle or [outColor] has fewer than 3
   * elements.
   * @param outColor Output array for RGB color (must be at least 3 floats)
   * @param sampleMipLevel Mip level to sample. Default is -1.
   * @param jitterX Horizontal offset for jittering. Default is 0.5.
   * @param jitterY Vertical offset for jittering. Default is 0.5.
   */
  fun readAverageColor(
      outColor: FloatArray,
      sampleMipLevel: Int = -1,
      jitterX: Float = 0.5f,
      jitterY: Float = 0.5f,
  ): Boolean {
    if (handle == 0L || outColor.size < 3) return false
    return nativeReadAverageColor(handle, sampleMipLevel, jitterX, jitterY, outColor)
  }

  /**
   * Updates the texture with pixel data from the given buffer.
   *
   * @param buffer The data buffer containing pixel data
   * @param width The width of the pixel data in the buffer
   * @param height The height of the pixel data in the buffer
   * @param strideInBytes The number of bytes between the starts of consecutive rows in the buffer
   */
  fun update(buffer: ByteBuffer, width: Int, height: Int, strideInBytes: Int) {
    nativeUpdate(handle, buffer, width, height, strideInBytes)
  }

  /**
   * Clears the texture to a solid color.
   *
   * The color components are specified as normalized floating point values in the range [0.0,
   * 1.0].
   *
   * @param r The red component of the clear color in range [0.0, 1.0]
   * @param g The green component of the clear color in range [0.0, 1.0]
   * @param b The blue component of the clear color in range [0.0, 1.0]
   * @param a The alpha component of the clear color in range [0.0, 1.0]
   */
  fun clear(r: Float, g: Float, b: Float, a: Float) {
    nativeClear(handle, r, g, b, a)
  }

  val handle: Long
    get() = state.handle

  private constructor(h: Long) {
    adopt(h)
  }

  /**
   * Every constructor calls adopt, so state is set before handle can be read.
   */
  private lateinit var state: NativeHandleCleaner.NativeState
  private var cleanupToken: NativeHandleCleaner.Token? = null

  private fun adopt(h: Long) {
    state = NativeHandleCleaner.NativeState(h)
    // The callback gets the handle as its argument and calls the static destroy, so it keeps no
    // reference to this instance.
    cleanupToken =
        NativeHandleCleaner.register(this, state, "SceneTexture") { SceneTexture.nativeDestroyStatic(it) }
  }

  constructor(
      width: Int,
      height: Int,
      numberOfMips: Int,
      samplerConfig: SamplerConfig = SamplerConfig(),
      color: Color? = null,
  ) {
    val h =
        nativeCreateTexture(
            width,
            height,
            numberOfMips,
            samplerConfig.magFilter.filter,
            samplerConfig.minFilter.filter,
            samplerConfig.mipmapMode.filter,
            samplerConfig.addressModeU.mode,
            samplerConfig.addressModeV.mode,
            samplerConfig.lodBias)
    // The handle is adopted before any further native call. That way it is already registered for
    // cleanup if a later step throws.
    adopt(h)
    if (color != null) {
      nativeClear(
          h,
          color.red(),
          color.green(),
          color.blue(),
          color.alpha())
    }
  }

  /**
   * Creates a SceneTexture from the first plane of an Image.
   *
   * Automatically calculates mip levels.
   *
   * @param image The Image
   * @param samplerConfig Sampler configuration for the texture
   */
  constructor(image: Image, samplerConfig: SamplerConfig = SamplerConfig()) {
    val planes = image.getPlanes()
    val width = image.width
    val height = image.height
    // Only plane 0 is uploaded. Its rowStride may be larger than the packed row width, so it is
    // passed as the stride.
    val rowStride = planes[0].rowStride
    val byteBuffer = planes[0].buffer
    val h =
        nativeCreateTexture(
            width,
            height,
            calculateMips(width, height),
            samplerConfig.magFilter.filter,
            samplerConfig.minFilter.filter,
            samplerConfig.mipmapMode.filter,
            samplerConfig.addressModeU.mode,
            samplerConfig.addressModeV.mode,
            samplerConfig.lodBias)
    adopt(h)
    nativeUpdate(h, byteBuffer, width, height, rowStride)
  }

  constructor(bitmap: Bitmap, samplerConfig: SamplerConfig = SamplerConfig()) {
    val width = bitmap.width
    val height = bitmap.height
    val rowBytes = bitmap.getRowBytes()
    // Pixels are copied in the bitmap's own config, with rowBytes as the stride. The texture does
    // not depend on the bitmap afterwards, so callers may recycle it.
    val bb = ByteBuffer.allocateDirect(height * rowBytes)
    bitmap.copyPixelsToBuffer(bb)

    val h =
        nativeCreateTexture(
            width,
            height,
            calculateMips(width, height),
            samplerConfig.magFilter.filter,
            samplerConfig.minFilter.filter,
            samplerConfig.mipmapMode.filter,
            samplerConfig.addressModeU.mode,
            samplerConfig.addressModeV.mode,
            samplerConfig.lodBias)
    adopt(h)
    nativeUpdate(h, bb, width, height, rowBytes)
  }

  /**
   * The drawable must be non-null and a BitmapDrawable. Otherwise this throws before any native
   * texture is created.
   */
  constructor(
      drawable: Drawable?
  ) : this((drawable!! as BitmapDrawable).bitmap, SamplerConfig())

  constructor(color: Color, samplerConfig: SamplerConfig = SamplerConfig()) {
    // A single 1x1 texel holds one mip level.
    val h =
        nativeCreateTexture(
            1,
            1,
            1,
            samplerConfig.magFilter.filter,
            samplerConfig.minFilter.filter,
            samplerConfig.mipmapMode.filter,
            samplerConfig.addressModeU.mode,
            samplerConfig.addressModeV.mode,
            samplerConfig.lodBias)
    adopt(h)
    nativeUpdateARGB(h, color.toArgb())
  }

  fun destroy() {
    // This runs the registered destroy now instead of waiting for the object to become
    // unreachable.
    cleanupToken?.cleanNow()
  }

  fun nativeHandle() = handle
}
