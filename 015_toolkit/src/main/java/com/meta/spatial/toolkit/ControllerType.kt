/*
 * Lists the kinds of input source a Controller's type can name.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class ControllerType() {
  CONTROLLER,
  HAND,
  EYES,
}
