/*
 * Pairs a cached query node with optional filter data: an Unfiltered value holds no filter, and
 * its filter call builds a Filtered value that shares the same query node.
 */
package com.meta.spatial.core

@SpatialSDKExperimentalAPI
public sealed class FilteredCachedQueryNode {
  public abstract val queryNode: CachedQueryNode
  public abstract val filterData: CachedQueryFilterData?

  public data class Unfiltered(override val queryNode: CachedQueryNode) : FilteredCachedQueryNode() {
    override val filterData: CachedQueryFilterData? = null

    // Runs the lambda on a new FilterBuilder and then builds the filter data from the builder. The
    // FilterNode the lambda returns is ignored, and this object is not changed.
    public fun filter(initializer: FilterBuilder.() -> FilterNode): Filtered {
      val builder = FilterBuilder()
      builder.initializer()
      val filterData = CachedQueryFilterData.fromBuilder(builder)
      return Filtered(queryNode, filterData)
    }
  }

  public data class Filtered(
      override val queryNode: CachedQueryNode,
      override val filterData: CachedQueryFilterData
  ) : FilteredCachedQueryNode()
}
