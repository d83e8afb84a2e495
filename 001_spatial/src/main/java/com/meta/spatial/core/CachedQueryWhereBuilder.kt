package com.meta.spatial.core

/** DSL builder for composing `where` query predicates. */
@SpatialSDKExperimentalAPI
class CachedQueryWhereBuilder {
  /** Creates a [CachedQueryNode.Has] node for the given component IDs. */
  fun has(vararg componentIds: Int): CachedQueryNode = CachedQueryNode.Has(componentIds)
}
