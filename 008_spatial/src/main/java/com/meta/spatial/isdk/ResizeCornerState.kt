/*
 * Lists which panel corner is involved in resizing, or NONE.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
public enum class ResizeCornerState {
  NONE,
  TOP_LEFT,
  TOP_RIGHT,
  BOTTOM_LEFT,
  BOTTOM_RIGHT,
}
