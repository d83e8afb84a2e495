/*
 * Names the twelve handle segments and sorts them into three groups of four: grab edges, grab
 * corners and resize corners. The edge tests further split the edges into horizontal and vertical.
 */
package com.meta.spatial.isdk

/** Identifies a specific segment of the object grab handle. */
enum class HandleSegmentType {
  FRONT_FACE_LEFT,
  FRONT_FACE_TOP,
  FRONT_FACE_RIGHT,
  FRONT_FACE_BOTTOM,
  CORNER_TOP_LEFT,
  CORNER_TOP_RIGHT,
  CORNER_BOTTOM_RIGHT,
  CORNER_BOTTOM_LEFT,
  RESIZE_CORNER_TOP_LEFT,
  RESIZE_CORNER_TOP_RIGHT,
  RESIZE_CORNER_BOTTOM_RIGHT,
  RESIZE_CORNER_BOTTOM_LEFT;

  fun isGrabEdge(): Boolean = grabEdges.contains(this)

  fun isGrabCorner(): Boolean = grabCorners.contains(this)

  fun isResizeCorner(): Boolean = resizeCorners.contains(this)

  /**
   * Corners and resize corners return false here and in isVerticalEdge.
   */
  fun isHorizontalEdge(): Boolean = this == FRONT_FACE_TOP || this == FRONT_FACE_BOTTOM

  fun isVerticalEdge(): Boolean = this == FRONT_FACE_LEFT || this == FRONT_FACE_RIGHT

  /**
   * Depends on declaration order: FRONT_FACE_TOP gives 1 and CORNER_TOP_LEFT gives 4, so
   * reordering the constants changes every index.
   */
  val edgeIndex: Int
    get() = ordinal

  companion object {
    val grabEdges =
        listOf(FRONT_FACE_LEFT, FRONT_FACE_TOP, FRONT_FACE_RIGHT, FRONT_FACE_BOTTOM)
    val grabCorners =
        listOf(CORNER_TOP_LEFT, CORNER_TOP_RIGHT, CORNER_BOTTOM_LEFT, CORNER_BOTTOM_RIGHT)
    val resizeCorners =
        listOf(
            RESIZE_CORNER_TOP_LEFT,
            RESIZE_CORNER_TOP_RIGHT,
            RESIZE_CORNER_BOTTOM_LEFT,
            RESIZE_CORNER_BOTTOM_RIGHT,
        )
  }
}
