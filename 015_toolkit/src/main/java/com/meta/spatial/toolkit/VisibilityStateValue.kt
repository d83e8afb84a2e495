/*
 * Holds the three visibility modes; `VisibilityState` defaults to `INHERIT`.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class VisibilityStateValue {
  VISIBLE,
  INVISIBLE,
  INHERIT,
}
