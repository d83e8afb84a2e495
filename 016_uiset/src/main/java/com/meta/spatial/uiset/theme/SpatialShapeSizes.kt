/*
 * Defines a fixed scale of shape sizes in dp, falling from 64 to 0.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Gaps shrink down the scale: 16 dp at the top, then 8, 4, and 2 dp at the bottom.
 */
public object SpatialShapeSizes {
  public val fiveXL: Dp = 64.dp
  public val fourXL: Dp = 48.dp
  public val threeXL: Dp = 40.dp
  public val twoXL: Dp = 32.dp
  public val xLarge: Dp = 24.dp
  public val large: Dp = 20.dp
  public val medium: Dp = 16.dp
  public val small: Dp = 12.dp
  public val xSmall: Dp = 8.dp
  public val twoXS: Dp = 6.dp
  public val threeXS: Dp = 4.dp
  public val fourXS: Dp = 2.dp
  public val none: Dp = 0.dp
}
