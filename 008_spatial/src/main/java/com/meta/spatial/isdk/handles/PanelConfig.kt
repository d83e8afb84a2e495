package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4

/** Configuration for positioning and scaling panels relative to the main entity. */
data class PanelConfig(
    /** Padding around the main panel's bounds. */
    val outset: Vector4,
    /** Forward distance offset for panel positioning. */
    val zOffset: Float,
    /** Color tint for the panel. */
    val color: Vector4,
    /** Overall scale factor applied to panel dimensions. */
    val scaleFactor: Vector2,
    /** Core width and height of the panel. */
    val dimensions: Vector2,
    /** X/Y offset from visual center. */
    val localOffset: Vector2,
    /** Non-uniform scaling on each axis. */
    val panelScale: Vector3,
)
