/*
 * Names the two hands, each tied to a fixed integer side.
 */
package com.meta.spatial.core

public enum class Hand(public val side: Int) {
  LEFT(0),
  RIGHT(1),
}
