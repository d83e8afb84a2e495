/*
 * Pairs an input's hover position with its degrabbed flag as one value.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector3

data class EmittingInputSource(val hoverPosition: Vector3, val degrabbed: Boolean)
