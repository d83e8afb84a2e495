@file:JvmName("SpatialShapesKt")

package com.meta.spatial.uiset.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * LocalShapes is a static compositionLocalOf of a Shapes configuration.
 *
 * The current shapes could be obtained by calling `SpatialTheme.shapes`, and to set the current
 * Shapes scheme, `SpatialTheme` should be used.
 */
public val LocalShapes: ProvidableCompositionLocal<SpatialShapes> = staticCompositionLocalOf {
  // This is the fallback when no SpatialTheme is above the caller. It is static, so changing it
  // recomposes the whole provided subtree.
  SpatialShapes()
}
