/*
 * Builds single-condition time filter leaves on a shared FilterBuilder. Each infix call creates a
 * ByTimeAttributeFilterNode for attrId, and its withCondition appends the Long operand to
 * filterBuilder.filterValues.longs and stores that index. The call then bumps nodeCount and
 * records the node as lastCreated. Every call mutates the builder, so nodes and values pile up in
 * call order.
 */
package com.meta.spatial.core

/**
 * Stateful methods for filtering on a Time attribute. You will use these methods to
 * set conditions (>, <, ==, etc.) for accepting or rejecting each attribute.
 */
public class ByTimeFilterOperation(
    public val attrId: Int,
    public val filterBuilder: FilterBuilder
) {
    public infix fun isEqualTo(value: Long): ByTimeAttributeFilterNode {
        return ByTimeAttributeFilterNode(attrId, filterBuilder).apply { withCondition(value, 0) }
            .also {
                // nodeCount grows by exactly one because a time condition is a single leaf, while
                // the UUID and Vector2 equality paths add three for their AND trees.
                filterBuilder.nodeCount++
                filterBuilder.lastCreated = it
            }
    }

    public infix fun greaterThan(value: Long): ByTimeAttributeFilterNode {
        return ByTimeAttributeFilterNode(attrId, filterBuilder).apply { withCondition(value, 1) }
            .also {
                filterBuilder.nodeCount++
                filterBuilder.lastCreated = it
            }
    }

    public infix fun lessThan(value: Long): ByTimeAttributeFilterNode {
        return ByTimeAttributeFilterNode(attrId, filterBuilder).apply { withCondition(value, 2) }
            .also {
                filterBuilder.nodeCount++
                filterBuilder.lastCreated = it
            }
    }

    public infix fun greaterThanOrEqualTo(value: Long): ByTimeAttributeFilterNode {
        return ByTimeAttributeFilterNode(attrId, filterBuilder).apply { withCondition(value, 3) }
            .also {
                filterBuilder.nodeCount++
                filterBuilder.lastCreated = it
            }
    }

    public infix fun lessThanOrEqualTo(value: Long): ByTimeAttributeFilterNode {
        return ByTimeAttributeFilterNode(attrId, filterBuilder).apply { withCondition(value, 4) }
            .also {
                filterBuilder.nodeCount++
                filterBuilder.lastCreated = it
            }
    }
}
