/*
 * Converts degrees to radians, computing in Double before narrowing to Float.
 */
package com.meta.spatial.runtime

import kotlin.math.PI

object MathUtils {
  fun Deg2Rad(deg: Float): Float {
    return (deg * PI / 180).toFloat()
  }
}
