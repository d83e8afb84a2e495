/*
 * Picks the Vector4 component to sort on by setting propCode to 0, 1, 2 or 3 for x, y, z or w, and
 * the last call wins.
 */
package com.meta.spatial.core

class Vector4SortCriterion(attrId: Int) : SortCriterion(attrId) {
  fun byX(): Vector4SortCriterion {
    propCode = 0
    return this
  }

  fun byY(): Vector4SortCriterion {
    propCode = 1
    return this
  }

  fun byZ(): Vector4SortCriterion {
    propCode = 2
    return this
  }

  fun byW(): Vector4SortCriterion {
    propCode = 3
    return this
  }
}
