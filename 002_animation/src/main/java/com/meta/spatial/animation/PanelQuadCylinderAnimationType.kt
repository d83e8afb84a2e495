/*
 * Which shape change a panel animation performs between flat quad and cylinder.
 */
package com.meta.spatial.animation

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class PanelQuadCylinderAnimationType {
  QUAD_TO_CYLINDER,
  CYLINDER_TO_QUAD,
  CYLINDER_TO_CYLINDER,
}
