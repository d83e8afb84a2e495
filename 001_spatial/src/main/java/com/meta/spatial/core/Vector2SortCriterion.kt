/*
 * Sets propCode to 0 to sort by x or to 1 to sort by y; each setter returns this for chaining.
 */
package com.meta.spatial.core

class Vector2SortCriterion(attrId: Int) : SortCriterion(attrId) {
  public fun byX(): Vector2SortCriterion {
    propCode = 0

    return this
  }

  public fun byY(): Vector2SortCriterion {
    propCode = 1

    return this
  }
}
