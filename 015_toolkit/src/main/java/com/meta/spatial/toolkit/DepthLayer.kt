/*
 * Named depth offsets, from NEAR (0.02) down to BACKGROUND (-0.05).
 */
package com.meta.spatial.toolkit

object DepthLayer {
  const val SURFACE: Float = 0f
  const val NEAR: Float = 0.02f
  const val FAR: Float = -0.02f
  const val BACKGROUND: Float = -0.05f
}
