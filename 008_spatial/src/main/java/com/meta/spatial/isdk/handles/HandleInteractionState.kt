package com.meta.spatial.isdk.handles

/**
 * Interaction state of a panel handle.
 */
enum class HandleInteractionState {
  /**
   * Default state for a new GrabbedVisualState.
   */
  Unhovered,
  Hovered,
  Grabbed,
}
