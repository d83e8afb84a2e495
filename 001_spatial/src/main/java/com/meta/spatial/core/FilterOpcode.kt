/*
 * Gives each logical operator a fixed negative integer encoding.
 */
package com.meta.spatial.core

enum class FilterOpcode(val encoding: Int) {
  NOT(-2),
  OR(-3),
  AND(-4),
}
