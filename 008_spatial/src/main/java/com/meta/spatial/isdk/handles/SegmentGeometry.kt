package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

/** Geometry definition for a resize segment. */
internal data class SegmentGeometry(
    val size: Vector2 = Vector2(0f, 0f),
    val offset: Vector3 = Vector3(0f, 0f, 0f),
)
