/*
 * Maps a resize corner state to its matching handle segment type.
 */
package com.meta.spatial.isdk

internal fun ResizeCornerState.toHandleSegmentType(): HandleSegmentType? =
    when (this) {
      ResizeCornerState.TOP_LEFT -> HandleSegmentType.RESIZE_CORNER_TOP_LEFT
      ResizeCornerState.TOP_RIGHT -> HandleSegmentType.RESIZE_CORNER_TOP_RIGHT
      ResizeCornerState.BOTTOM_LEFT -> HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT
      ResizeCornerState.BOTTOM_RIGHT -> HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT
      // NONE has no handle segment, so it gives null.
      ResizeCornerState.NONE -> null
    }
