/*
 * Flattens the collected sort criteria and an optional paging window into one IntArray: offset and
 * count (both 0 without take), the criterion count, then four ints per criterion: type code,
 * attribute ID, property code and sort option. Two criteria give 3 + 8 = 11 ints.
 */
package com.meta.spatial.core

/**
 * Builder for a list of sorting criteria.
 * @see SortCriterion
 */
public class SortBuilder {
  private val criteria = mutableListOf<SortCriterion>()
  private var take: Pair<Int, Int>? = null

  public fun with(init: (SortCriteriaBuilder.() -> Unit)): SortBuilder {
    val sortBuilder = SortCriteriaBuilder()
    sortBuilder.init()
    // Repeated with calls append in order, so earlier criteria come first in the array.
    criteria.addAll(sortBuilder.build())
    return this
  }

  public fun take(offset: Int, count: Int): SortBuilder {
    take = Pair(offset, count)
    return this
  }

  public fun build(): IntArray {
    val dynamicIntArray = ArrayList<Int>()
    dynamicIntArray.add(0)
    dynamicIntArray.add(0)
    if (take != null) {
      dynamicIntArray.set(0, take!!.first)
      dynamicIntArray.set(1, take!!.second)
    }

    dynamicIntArray.add(criteria.size)
    criteria.forEach { criterion ->
      dynamicIntArray.add(getSortCriterionCode(criterion))
      dynamicIntArray.add(criterion.attrId)
      dynamicIntArray.add(criterion.propCode)
      dynamicIntArray.add(criterion.sortOption)
    }
    return dynamicIntArray.toIntArray()
  }
}
