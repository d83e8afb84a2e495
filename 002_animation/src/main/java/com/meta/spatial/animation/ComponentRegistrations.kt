/*
 * Returns the registrations for the three panel animation components, each paired with its
 * companion object and the default send rate, as one list.
 */
package com.meta.spatial.animation

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

/** Component registrations for the animation package. */
public object ComponentRegistrations {
  /**
   * Builds a new list on every call, with the same three entries that
   * PanelAnimationFeature.componentsToRegister lists.
   */
  public fun all(): List<ComponentRegistration> =
      listOf(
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
