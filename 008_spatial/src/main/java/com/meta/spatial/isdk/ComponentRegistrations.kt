/*
 * Supplies the component registrations for this package, pairing each component class with its own
 * Companion object and a send rate.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

object ComponentRegistrations {
  /**
   * Builds a fresh list on each call; each of the nine entries uses SendRate.DEFAULT.
   */
  fun all(): List<ComponentRegistration> =
      listOf(
          ComponentRegistration(
              IsdkBoxCollider::class, IsdkBoxCollider.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkCurvedPanel::class, IsdkCurvedPanel.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkGrabConstraints::class, IsdkGrabConstraints.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkGrabFilter::class, IsdkGrabFilter.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkGrabbable::class, IsdkGrabbable.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkPanelDimensions::class, IsdkPanelDimensions.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkPanelGrabHandle::class, IsdkPanelGrabHandle.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkPanelResize::class, IsdkPanelResize.Companion, SendRate.DEFAULT),
          ComponentRegistration(
              IsdkSphereCollider::class, IsdkSphereCollider.Companion, SendRate.DEFAULT),
      )
}
