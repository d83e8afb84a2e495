/*
 * Bundles panel animation support into one SpatialFeature. The framework reads two things from it
 * through the overridden methods: registrations for the three animation components and a
 * PanelAnimationSystem instance.
 */
package com.meta.spatial.animation

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.SystemBase

/** Features for animating Panels in your App. */
@SpatialSDKExperimentalAPI
public class PanelAnimationFeature() : SpatialFeature {
  /**
   * Lists the same three components and send rate as ComponentRegistrations.all, written out again
   * here rather than shared, so a change to one list has to be copied to the other.
   */
  override fun componentsToRegister(): List<ComponentRegistration> {
    return listOf(
        ComponentRegistration(
            PanelQuadCylinderAnimation::class,
            PanelQuadCylinderAnimation.Companion,
            SendRate.DEFAULT,
        ),
        ComponentRegistration(
            PanelScaleInAnimation::class,
            PanelScaleInAnimation.Companion,
            SendRate.DEFAULT,
        ),
        ComponentRegistration(
            PanelScaleOutAnimation::class,
            PanelScaleOutAnimation.Companion,
            SendRate.DEFAULT,
        ),
    )
  }

  /**
   * Creates a new system instance on every call.
   */
  override fun systemsToRegister(): List<SystemBase> {
    return listOf(PanelAnimationSystem())
  }
}
