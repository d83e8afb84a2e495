/*
 * Builds comparison nodes on an integer attribute of a filter graph. Each infix method creates a
 * ByIntFilterNode for attrId and gives it the value with a fixed condition code. It then updates
 * the shared FilterBuilder, so every call changes builder state in the order the calls are made.
 */
package com.meta.spatial.core

/**
 * A helper class that assists in creating filter graphs.
 */
public class ByIntFilterOperation(val attrId: Int, val filterBuilder: FilterBuilder) {
  public infix fun isEqualTo(value: Int): ByIntFilterNode {
    val n = ByIntFilterNode(attrId, filterBuilder).apply { withCondition(value, 0) }
    // The count and lastCreated are set only after the condition is applied, so lastCreated always
    // refers to a fully configured node.
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  public infix fun greaterThan(value: Int): ByIntFilterNode {
    val n = ByIntFilterNode(attrId, filterBuilder).apply { withCondition(value, 1) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  public infix fun lessThan(value: Int): ByIntFilterNode {
    val n = ByIntFilterNode(attrId, filterBuilder).apply { withCondition(value, 2) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  public infix fun greaterThanOrEqualTo(value: Int): ByIntFilterNode {
    val n = ByIntFilterNode(attrId, filterBuilder).apply { withCondition(value, 3) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  public infix fun lessThanOrEqualTo(value: Int): ByIntFilterNode {
    val n = ByIntFilterNode(attrId, filterBuilder).apply { withCondition(value, 4) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }
}
