/*
 * Creates string-comparison filter nodes for one attribute, each storing its operand in the
 * FilterBuilder's shared string list and tagging it with a condition code. Every method adds
 * exactly one node, raising nodeCount by 1 and making that node lastCreated, so the string list
 * grows in call order.
 */
package com.meta.spatial.core

class ByStringFilterOperation(val attrId: Int, val filterBuilder: FilterBuilder) {

  /**
   * Codes 0 to 4 follow the same order as the numeric comparisons in ByPoseFilterOperation, and
   * codes 5 to 8 are used only for strings.
   */
  fun isEqualTo(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 0)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  fun greaterThan(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 1)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  fun lessThan(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 2)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  fun greaterThanOrEqualTo(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 3)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  fun lessThanOrEqualTo(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 4)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  fun isEqualToCaseInsensitive(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 5)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  /**
   * Calling contains twice with the same text appends the string twice, so each node gets its own
   * index.
   */
  fun contains(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 6)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  fun startsWith(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 7)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  fun endsWith(value: String): ByStringFilterNode {
    val n = ByStringFilterNode(attrId, filterBuilder)
    n.withCondition(value, 8)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }
}
