/*
 * Pairs the nearest and linear filter modes with integer codes 0 and 1.
 */
package com.meta.spatial.runtime

enum class Filter(val filter: Int) {
  NEAREST(0),
  LINEAR(1),
}
