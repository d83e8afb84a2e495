package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector3

/** Data class representing planned actions to execute after a state transition. */
internal data class TransitionActions(
    /** Alpha animation to apply (if any) */
    val alphaAnimation: PanelHandleAnimation?,
    /** Radius animation to apply (if any) */
    val radiusAnimation: PanelHandleAnimation?,
    /** Haptic feedback to trigger (if any) */
    val hapticAction: HapticAction?,
    /** Audio feedback to trigger (if any) */
    val audioAction: AudioAction?,
    /** Hover start time to set */
    val hoverStartTime: Long?,
    /** Preserved highlight position */
    val preservedHighlightPos: Vector3?,
) {
  /**
   * Only hoverStartTime and preservedHighlightPos carry values, both copied from oldState.
   * Applying this result starts no animation or feedback and leaves those two fields as they were.
   */
  companion object {
    /**
     * Creates a TransitionActions with no actions to perform, keeping the old state's hover start
     * time and highlight position.
     */
    fun noOp(oldState: GrabbedVisualState): TransitionActions =
        TransitionActions(
            alphaAnimation = null,
            radiusAnimation = null,
            hapticAction = null,
            audioAction = null,
            hoverStartTime = oldState.hoverStartTime,
            preservedHighlightPos = oldState.preservedRelativeHighlightPos,
        )
  }
}
