/*
 * Two-value grab state, where NotGrabbed is declared first and so has ordinal 0.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class IsdkGrabState {
  NotGrabbed,
  Grabbed
}
