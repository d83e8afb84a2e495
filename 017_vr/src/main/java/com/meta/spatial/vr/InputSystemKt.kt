/*
 * Defines one module-internal float constant, a pointer distance of 5.0.
 */
package com.meta.spatial.vr

internal const val KPOINTER_DISTANCE: Float = 5.0f
