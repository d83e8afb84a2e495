package com.meta.spatial.isdk.handles

/**
 * Constants for panel handle sizing, visuals and animation.
 */
object IsdkPanelHandleConstants {
  // Border handle constants
  const val GRAB_BORDER_THICKNESS = 0.0025f
  const val GRAB_BORDER_OUTSET = 0.02f

  // Resize corner constants
  const val RESIZE_CORNER_THICKNESS = 0.004f
  const val RESIZE_CORNER_GRAB_THICKNESS = 0.0033f
  const val RESIZE_CORNER_INSET = 0.015f
  const val RESIZE_CORNER_INNER_RADIUS = 0.035f

  // Fade inset for grab and resize handles
  const val GRAB_RESIZE_FADE_INSET = 0.04f

  // Visual behavior constants
  // Alpha values: 0 (hidden), 0.55 (hovered), 1 (grabbed)
  const val ALPHA_HIDDEN = 0f
  /**
   * Hover alpha sits between hidden and grabbed, so a grab always reads brighter than a hover.
   */
  const val ALPHA_HOVERED = 0.55f
  const val ALPHA_GRABBED = 1f

  // Minimum time the grab visual is shown (seconds)
  const val GRAB_VISUAL_DWELL_SECONDS = 0.15f

  // Delay before the grab handle starts fading in from zero alpha (seconds)
  const val DELAY_GRAB_HANDLE_FROM_ZERO_SECONDS = .1f

  // Animation duration constants (in seconds)
  const val FADE_IN_DURATION_SECONDS = .2f

  const val FADE_OUT_DURATION_SECONDS = 0.1f

  const val RADIUS_EXPAND_DURATION_SECONDS = 0.1f

  const val RADIUS_CONTRACT_DURATION_SECONDS = .1f

  // Handle highlight radii
  const val INNER_RADIUS = 0f
  /**
   * This is also the default currentOuterRadius, so a new state starts at hover size.
   */
  const val OUTER_RADIUS_HOVER = 0.095f
  /**
   * The grab radius is 0.025 larger than the hover radius, and the change runs over the expand and
   * contract durations.
   */
  const val OUTER_RADIUS_GRAB = 0.12f
}
