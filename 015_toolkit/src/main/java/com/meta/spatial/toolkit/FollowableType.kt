/*
 * Names the two follow modes, FACE and PIVOT_Y, annotated DoNotStrip.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
public enum class FollowableType {
  FACE,
  PIVOT_Y,
}
