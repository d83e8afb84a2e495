package com.meta.spatial.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.IOException

/**
 * Compact color lut
 *
 * @param dimension LUT dimension, must either be 16 or 32.
 */
class Lut(val dimension: Int = 16) {
  val table: IntArray = IntArray(dimension * dimension * dimension)

  init {
    assert(dimension == 16 || dimension == 32)
  }

  fun setMapping(
      srcR: Int,
      srcG: Int,
      srcB: Int,
      toR: Int,
      toG: Int,
      toB: Int,
  ) {
    if (srcR < 0 || srcR > dimension - 1) {
      throw Exception("srcR = $srcR is out of range of 0..${dimension-1}")
    }
    if (srcG < 0 || srcG > dimension - 1) {
      throw Exception("srcG = $srcG is out of range of 0..${dimension-1}")
    }
    if (srcB < 0 || srcB > dimension - 1) {
      throw Exception("srcB = $srcB is out of range of 0..${dimension-1}")
    }

    // Blue selects the slice, green the row, red the column: for dimension 16, (r=1, g=2, b=3) is
    // index 801.
    var indx = srcB * dimension * dimension + srcG * dimension + srcR
    // Byte order is alpha, blue, green, red from high to low, the reverse of Android's ARGB.
    table[indx] = (0xFF shl 24) or (toB shl 16) or (toG shl 8) or toR
  }

  companion object {
    /**
     * Creates a [Lut] from the given [bitmap] representing the LUT expected by SDK.
     *
     * @param bitmap LUT to parse into a [Lut]. Must be 256x16 or 1024x32.
     */
    fun fromBitmap(bitmap: Bitmap): Lut? {
      try {
        // Any other size throws, and the catch turns that into null.
        val dimension: Int =
            if (bitmap.width == 256 && bitmap.height == 16) {
              16
            } else if (bitmap.width == 1024 && bitmap.height == 32) {
              32
            } else {
              throw Exception("LUT.fromBitmap: bitmap is an unsupported size!")
            }
        val lut = Lut(dimension)
        // Stride equals width, so row y holds blue y and column x is g*dimension + r.
        bitmap.getPixels(lut.table, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        for (i in lut.table.indices) {
          val color: Int = lut.table[i]
          val r: Int = Color.red(color)
          val g: Int = Color.green(color)
          val b: Int = Color.blue(color)
          val a: Int = Color.alpha(color)

          // Swaps red and blue to match the byte order setMapping writes.
          lut.table[i] = (a shl 24) or (b shl 16) or (g shl 8) or r
        }

        return lut
      } catch (ioe: IOException) {
        System.out.println("Error reading image file: " + ioe.message)
        return null
      } catch (e: Exception) {
        System.out.println("Error creating LUT: " + e.message)
        return null
      }
    }

    /**
     * Creates a [Lut] from a [Vector3] scale value, modifying the colors by a simple scale.
     *
     * @param scale Scales each color component.
     */
    fun fromScale(scale: Vector3): Lut {
      var lut = Lut()
      for (r in 0..15) {
        // r0 + r equals r*17, spreading 0..15 over 0..255 before scaling.
        val r0: Int = r * 16
        for (g in 0..15) {
          val g0 = g * 16
          for (b in 0..15) {
            val b0 = b * 16
            lut.setMapping(
                r,
                g,
                b,
                ((r0 + r) * scale.x).toInt(),
                ((g0 + g) * scale.y).toInt(),
                ((b0 + b) * scale.z).toInt(),
            )
          }
        }
      }
      return lut
    }
  }
}
