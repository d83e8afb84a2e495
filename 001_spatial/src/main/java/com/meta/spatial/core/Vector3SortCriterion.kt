/*
 * Picks the Vector3 component to sort on by setting propCode to 0, 1 or 2, and the last call wins.
 */
package com.meta.spatial.core

class Vector3SortCriterion(attrId: Int) : SortCriterion(attrId) {
  fun byX(): Vector3SortCriterion {
    propCode = 0
    return this
  }

  fun byY(): Vector3SortCriterion {
    propCode = 1
    return this
  }

  fun byZ(): Vector3SortCriterion {
    propCode = 2
    return this
  }
}
