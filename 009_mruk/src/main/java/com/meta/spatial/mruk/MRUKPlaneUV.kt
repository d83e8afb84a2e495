/*
 * Immutable holder pairing a Vector2 offset with a Vector2 scale, with value-based equality.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.Vector2

public data class MRUKPlaneUV(val offset: Vector2, val scale: Vector2)
