/*
 * Phases of a quad/cylinder panel animation, from START through PLAYING to COMPLETED.
 */
package com.meta.spatial.animation

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
enum class PanelQuadCylinderAnimationStatus {
  START,
  PLAYING,
  COMPLETED,
}
