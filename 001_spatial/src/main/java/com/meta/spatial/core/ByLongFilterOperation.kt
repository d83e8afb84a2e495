/*
 * Builds comparison nodes on a long attribute of a filter graph. Each infix method creates a
 * ByLongFilterNode, whose withCondition stores the condition code and appends the value to the
 * builder's list of longs. It then increments the builder's nodeCount and sets lastCreated to the
 * new node. The codes are 0 for equal, 1 greater, 2 less, 3 greater-or-equal and 4 less-or-equal.
 */
package com.meta.spatial.core

/**
 * A helper class that assists in creating filter graphs.
 */
public class ByLongFilterOperation(val attrId: Int, val filterBuilder: FilterBuilder) {
  public infix fun isEqualTo(value: Long): ByLongFilterNode {
    val n = ByLongFilterNode(attrId, filterBuilder).apply { withCondition(value, 0) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  public infix fun greaterThan(value: Long): ByLongFilterNode {
    val n = ByLongFilterNode(attrId, filterBuilder).apply { withCondition(value, 1) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  public infix fun lessThan(value: Long): ByLongFilterNode {
    val n = ByLongFilterNode(attrId, filterBuilder).apply { withCondition(value, 2) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  public infix fun greaterThanOrEqualTo(value: Long): ByLongFilterNode {
    val n = ByLongFilterNode(attrId, filterBuilder).apply { withCondition(value, 3) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  public infix fun lessThanOrEqualTo(value: Long): ByLongFilterNode {
    val n = ByLongFilterNode(attrId, filterBuilder).apply { withCondition(value, 4) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }
}
