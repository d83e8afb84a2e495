package com.meta.spatial.core

/** Builder for creating CachedQuery instances. */
@SpatialSDKExperimentalAPI
public class CachedQueryBuilder {
  /** Define the query using a lambda. This is the only way to define the query node. */
  public fun where(
      initializer: CachedQueryWhereBuilder.() -> CachedQueryNode
  ): FilteredCachedQueryNode.Unfiltered {
    // Each call uses a fresh where builder, and the resulting node is wrapped as Unfiltered.
    val innerBuilder = CachedQueryWhereBuilder()
    return FilteredCachedQueryNode.Unfiltered(innerBuilder.initializer())
  }
}
