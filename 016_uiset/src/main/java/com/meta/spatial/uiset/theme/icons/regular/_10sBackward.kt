/*
 * Exposes the 10-second-backward drawable as an ImageVector in the regular icon set, loaded on
 * each read.
 */
package com.meta.spatial.uiset.theme.icons.regular

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import com.meta.spatial.uiset.R
import com.meta.spatial.uiset.theme.icons.SpatialIcons

val SpatialIcons.Regular.TenSecondsBackward: ImageVector
  /**
   * Composable because vectorResource reads resources from the current composition.
   */
  @Composable
  get() = ImageVector.vectorResource(R.drawable.ic_10s_backward_24)
