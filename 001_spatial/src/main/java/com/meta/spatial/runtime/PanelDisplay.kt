package com.meta.spatial.runtime

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View

/**
 * The display a [PanelSceneObject] draws its content with: a view shown on a virtual display, or
 * an activity in a task container (see [PanelDisplayBase]).
 */
open class PanelDisplay(
    ctx: Context,
    panelSurface: PanelSurface,
    surfaceDPI: Int,
    getView: ((Context) -> View)? = null,
    intent: Intent? = null,
    themeResourceId: Int = 0,
    onAutoReleased: (() -> Unit)? = null,
    initializeInfra: Boolean = true,
) :
    PanelDisplayBase(
        ctx,
        panelSurface,
        surfaceDPI,
        getView,
        intent,
        themeResourceId,
        onAutoReleased,
        initializeInfra,
    ) {
  /**
   * [isTrueSource] marks hover and scroll events from a pointer; they go to the view as generic
   * motion events, all others as touch events.
   */
  @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
  override fun dispatchEvent(motionEvent: MotionEvent, isTrueSource: Boolean) {
    super.dispatchEvent(motionEvent, isTrueSource)
  }
}
