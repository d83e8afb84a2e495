package com.meta.spatial.core

/**
 * Represents a single sorting criterion for use in an EntityQuery DSL.
 *
 * @property attrId The identifier for the attribute to sort by.
 *
 * @property propCode The property of the attribute to sort by.
 *
 * @property sortOption The sort order option, such as [SortOption.ASC] for ascending order.
 */
public abstract class SortCriterion(
    public val attrId: Int,
    public var propCode: Int = 0,
    public var sortOption: Int = 0
) {
  /**
   * Stores the ordinal, so the default sortOption of 0 already means ascending: ASC is 0, DESC is
   * 1.
   */
  public fun asc(): SortCriterion {
    sortOption = SortOption.ASC.ordinal
    return this
  }

  public fun desc(): SortCriterion {
    sortOption = SortOption.DESC.ordinal
    return this
  }
}
