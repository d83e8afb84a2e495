/*
 * Names three haptic feedback cases for a handle: hover, grab and release.
 */
package com.meta.spatial.isdk.handles

enum class HapticAction {
  HOVER,
  GRAB,
  RELEASE,
}
