/*
 * Enumerates four grab movement modes, and their declaration order fixes each ordinal.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class IsdkGrabMovementType {
  Direct,
  Billboard,
  AxialBillboard,
  None
}
