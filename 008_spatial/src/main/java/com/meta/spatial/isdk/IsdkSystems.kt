/*
 * Bundles the ISDK systems and component registrations that a host app registers. One IsdkSystem
 * instance is held for the object's lifetime and shared. It receives the external controller input
 * handler and is handed to the default cursor system, while every other system is built fresh on
 * each call.
 */
package com.meta.spatial.isdk

import android.content.Context
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.SendRate
import com.meta.spatial.core.SystemBase

@DoNotStripNative
class IsdkSystems(val ctx: Context) {
  private val isdkSystem = IsdkSystem()

  /**
   * Registers the handler on the shared IsdkSystem before building the list, so the system already
   * holds it when the list is returned.
   */
  fun earlySystemsToRegister(
      externalControllerInputHandler: ExternalControllerInputHandler
  ): List<SystemBase> {

    isdkSystem.registerExternalControllerInputHandler(externalControllerInputHandler)

    return listOf(
        isdkSystem,
        IsdkInputListenerSystem(),
        IsdkDefaultCursorSystem(ctx, isdkSystem),
        IsdkComponentCreationSystem(),
        IsdkPanelPaddingRenderSystem())
  }

    /**
     * Returns new IsdkGrabbableFollowableSystem and IsdkResizeSystem instances on each call,
     * separate from the early list.
     */
    fun systemsToRegister(): List<SystemBase> {
        return listOf(IsdkGrabbableFollowableSystem(), IsdkResizeSystem())
    }

  /**
   * Returns the registrations of all of the Components provided by ISDK.
   */
  fun componentsToRegister(): List<ComponentRegistration> {
    // Nine components, each with SendRate.DEFAULT; IsdkSphereCollider from this package is among
    // them.
    return listOf(
        ComponentRegistration(
            IsdkPanelDimensions::class, IsdkPanelDimensions.Companion, SendRate.DEFAULT),
        ComponentRegistration(
            IsdkPanelGrabHandle::class, IsdkPanelGrabHandle.Companion, SendRate.DEFAULT),
        ComponentRegistration(
            IsdkPanelResize::class, IsdkPanelResize.Companion, SendRate.DEFAULT),
        ComponentRegistration(
            IsdkCurvedPanel::class, IsdkCurvedPanel.Companion, SendRate.DEFAULT),
        ComponentRegistration(
            IsdkGrabbable::class, IsdkGrabbable.Companion, SendRate.DEFAULT),
        ComponentRegistration(
            IsdkGrabConstraints::class, IsdkGrabConstraints.Companion, SendRate.DEFAULT),
        ComponentRegistration(
            IsdkGrabFilter::class, IsdkGrabFilter.Companion, SendRate.DEFAULT),
        ComponentRegistration(
            IsdkBoxCollider::class, IsdkBoxCollider.Companion, SendRate.DEFAULT),
        ComponentRegistration(
            IsdkSphereCollider::class, IsdkSphereCollider.Companion, SendRate.DEFAULT),
    )
  }
}
