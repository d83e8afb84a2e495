package com.meta.spatial.isdk.handles

/** Easing types for panel handle animations. */
enum class PanelHandleEasingType {
  /** Slow start and end with fast middle using cubic easing. */
  EASE_IN_OUT_CUBIC,

  /** Slow start, fast end. */
  SMOOTH_IN,

  /** Fast start, slow end. */
  SMOOTH_OUT,
}
