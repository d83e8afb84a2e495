package com.meta.spatial.uiset.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Object for retrieving the current theme's colorScheme, typography and shapes */
public object SpatialTheme {
  /**
   * Retrieves the current [SpatialColorScheme] at the call site's position in the hierarchy.
   */
  public val colorScheme: SpatialColorScheme
    /**
     * ReadOnlyComposable fits because each getter only reads a composition local. Results depend
     * on the nearest SpatialTheme above the caller.
     */
    @Composable @ReadOnlyComposable get() = LocalColorScheme.current

  /** Retrieves the current [SpatialTypography] at the call site's position in the hierarchy. */
  public val typography: SpatialTypography
    @Composable @ReadOnlyComposable get() = LocalTypography.current

  /** Retrieves the current [SpatialShapes] at the call site's position in the hierarchy. */
  public val shapes: SpatialShapes
    @Composable @ReadOnlyComposable get() = LocalShapes.current
}
