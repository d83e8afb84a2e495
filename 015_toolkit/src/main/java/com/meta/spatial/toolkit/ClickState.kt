package com.meta.spatial.toolkit

/** Enum describing possible click states for panels. */
enum class ClickState {
  /** No click. */
  NONE,
  /** Click down action. */
  PRESS_DOWN,
  /** Click release action. */
  RELEASE,
}
