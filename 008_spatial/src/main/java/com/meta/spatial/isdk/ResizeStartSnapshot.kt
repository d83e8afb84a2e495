/*
 * Holds the values captured when a resize starts: scale, panel size, outset, plane normal and
 * starting cursor point.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4

/**
 * Pixel dimensions may be null, while meter dimensions are always required.
 */
data class ResizeStartSnapshot(
    val scale: Vector3,
    val panelDimensionsMeters: Vector2,
    val panelDimensionsPixels: PanelDimensionsPixels?,
    val outset: Vector4,
    val planeNormal: Vector3,
    val startCursorWorldPoint: Vector3,
)
