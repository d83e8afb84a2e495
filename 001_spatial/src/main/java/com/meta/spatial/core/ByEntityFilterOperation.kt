/*
 * Creates an entity equality filter (condition 0) on the entity's id, counts it, and marks it as
 * the builder's latest node.
 */
package com.meta.spatial.core

class ByEntityFilterOperation internal constructor(val attrId: Int, val filterBuilder: FilterBuilder) {
  fun isEqualTo(value: Entity): ByEntityAttributeFilterNode {
    val node = ByEntityAttributeFilterNode(attrId, filterBuilder)
    node.withCondition(value.id, 0)
    filterBuilder.nodeCount++;
    filterBuilder.lastCreated = node
    return node
  }
}
