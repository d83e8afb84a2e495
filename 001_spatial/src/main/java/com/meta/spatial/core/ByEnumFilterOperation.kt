/*
 * Builds an int equality filter from an enum's ordinal, counts the node, and marks it as the
 * builder's latest.
 */
package com.meta.spatial.core

class ByEnumFilterOperation internal constructor(val attrId: Int, val filterBuilder: FilterBuilder) {
  fun isEqualTo(enumValue: Enum<*>): ByIntFilterNode {
    // Only the ordinal is kept, so matching depends on declaration position, not name.
    val intValue: Int = (enumValue as Enum<*>).ordinal
    val node = ByIntFilterNode(attrId, filterBuilder)
    node.withCondition(intValue, 0)
    filterBuilder.nodeCount++;
    filterBuilder.lastCreated = node
    return node
  }
}
