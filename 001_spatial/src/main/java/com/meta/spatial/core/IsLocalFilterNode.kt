/*
 * Filter node that, once built, counts itself in its builder and becomes the builder's
 * last-created node.
 */
package com.meta.spatial.core

public class IsLocalFilterNode(filterBuilder: FilterBuilder) :
    FilterNode(
        FilterNodeType.FILTER,
        FilterFunctionInfo(100, 0),
        filterBuilder) {
  init {
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = this
  }
}
