/*
 * The fluent methods set the inherited sortOption to a case-insensitive order's ordinal and return
 * this for chaining.
 */
package com.meta.spatial.core

class StringSortCriterion(
    attrId: Int,
) : SortCriterion(attrId) {

  fun ascCaseInsensitive(): StringSortCriterion {
    sortOption = SortOption.ASC_CASE_INSENSITIVE.ordinal
    return this
  }

  fun descCaseInsensitive(): StringSortCriterion {
    sortOption = SortOption.DESC_CASE_INSENSITIVE.ordinal
    return this
  }
}
