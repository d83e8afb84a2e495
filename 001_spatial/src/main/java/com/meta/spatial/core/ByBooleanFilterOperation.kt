/*
 * Builds an int equality filter for a boolean attribute, then registers the node with the builder.
 */
package com.meta.spatial.core

class ByBooleanFilterOperation internal constructor(val attrId: Int, val filterBuilder: FilterBuilder) {
  fun isEqualTo(boolValue: Boolean): ByIntFilterNode {
    // True is stored as 1 and false as 0.
    val intValue: Int = if (boolValue) 1 else 0
    val node = ByIntFilterNode(attrId, filterBuilder)
    node.withCondition(intValue, 0)
    filterBuilder.nodeCount++;
    filterBuilder.lastCreated = node
    return node
  }
}
