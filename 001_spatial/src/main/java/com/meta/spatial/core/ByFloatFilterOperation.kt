/*
 * Creates float comparison filter nodes for one attribute, each tagged with a condition code from
 * 0 to 4. Every node appends its value and then an epsilon to the builder's shared floats list, so
 * each node always uses two consecutive slots. Each method then increments the builder's nodeCount
 * and sets lastCreated to the new node, so the builder always tracks the most recent filter.
 */
package com.meta.spatial.core

class ByFloatFilterOperation internal constructor(val attrId: Int, val filterBuilder: FilterBuilder) {
  /**
   * With 4 floats already stored, the value goes to index 4 and the epsilon to index 5, and propId
   * becomes 5.
   */
  fun isEqualTo(value: Float, epsilon: Float = 0.00001f): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder)
    // Condition 0 = exact value (with epsilon comparison)
    node.withCondition(value, 0, epsilon)
    filterBuilder.nodeCount++;
    filterBuilder.lastCreated = node
    return node;
  }

  /**
   * No epsilon is passed, but the node still stores its default epsilon next to the value, keeping
   * the two-slot layout.
   */
  fun greaterThan(value: Float): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder)
    // Condition 1 = greater than
    node.withCondition(value, 1)
    filterBuilder.nodeCount++;
    filterBuilder.lastCreated = node
    return node;
  }

  fun lessThan(value: Float): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder)
    // Condition 2 = less than
    node.withCondition(value, 2)
    filterBuilder.nodeCount++;
    filterBuilder.lastCreated = node
    return node;
  }

  fun greaterThanOrEqualTo(value: Float, epsilon: Float = 0.00001f): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder)
    // Condition 3 = greater than or equal (with epsilon)
    node.withCondition(value, 3, epsilon)
    filterBuilder.nodeCount++;
    filterBuilder.lastCreated = node
    return node;
  }

  fun lessThanOrEqualTo(value: Float, epsilon: Float = 0.00001f): ByFloatFilterNode {
    val node = ByFloatFilterNode(attrId, filterBuilder)
    // Condition 4 = less than or equal (with epsilon)
    node.withCondition(value, 4, epsilon)
    filterBuilder.nodeCount++;
    filterBuilder.lastCreated = node
    return node;
  }
}
