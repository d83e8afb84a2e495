/*
 * Creates Vector2 filter nodes on a shared FilterBuilder, where propId picks the component (0 for
 * x, 1 for y) that scalar comparisons test. byX and byY change propId in place and return this, so
 * the last choice sticks for later calls on the same operation. Each comparison appends its Float
 * to filterBuilder.filterValues.floats, bumps nodeCount and sets lastCreated.
 */
package com.meta.spatial.core

/**
 * Stateful methods for filtering on a Vector2 attribute. You will use these methods to
 * set conditions (>, <, ==, etc.) for accepting or rejecting each attribute.
 */
public class ByVector2FilterOperation(
    public val attrId: Int,
    public var propId: Int = 0,
    public val filterBuilder: FilterBuilder
) {
    // Sets the property that we will filter by to the FloatVector2 x var
    public fun byX(): ByVector2FilterOperation = apply { this.propId = 0 }

    // Sets the property that we will filter by to the FloatVector2 y var
    public fun byY(): ByVector2FilterOperation = apply { this.propId = 1 }
    public infix fun isEqualTo(value: Float): ByVector2FilterNode {
        return ByVector2FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 0) }
            .also {
                filterBuilder.nodeCount++
                filterBuilder.lastCreated = it
            }
    }

    /**
     * Whole-vector equality ignores propId: it builds x == value.x (propId 0) and y == value.y
     * (propId 1) leaves joined by an AND node, so comparing with (2.0, 3.0) appends 2.0 then 3.0
     * to floats.
     */
    public infix fun isEqualTo(value: Vector2): ByVector2FilterNode {
        val node1 =
            ByVector2FilterNode(attrId, 0, filterBuilder = filterBuilder).apply { withCondition(value.x, 0) }
        val node2 = ByVector2FilterNode(attrId, 1, filterBuilder = filterBuilder).apply { withCondition(value.y, 0) }

        return ByVector2FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder).apply {
            left = node1
            right = node2
        }.also {
            // The three counted nodes are the two leaves plus the AND parent; only the parent
            // becomes lastCreated, as the leaves are reached through left and right.
            filterBuilder.nodeCount += 3
            filterBuilder.lastCreated = it
        }
    }

    public infix fun greaterThan(value: Float): ByVector2FilterNode {
        return ByVector2FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 1) }
            .also {
                filterBuilder.nodeCount++
                filterBuilder.lastCreated = it
            }
    }

    public infix fun lessThan(value: Float): ByVector2FilterNode {
        return ByVector2FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 2) }
            .also {
                filterBuilder.nodeCount++
                filterBuilder.lastCreated = it
            }
    }

    public infix fun greaterThanOrEqualTo(value: Float): ByVector2FilterNode {
        return ByVector2FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 3) }
            .also {
                filterBuilder.nodeCount++
                filterBuilder.lastCreated = it
            }
    }

    public infix fun lessThanOrEqualTo(value: Float): ByVector2FilterNode {
        return ByVector2FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 4) }
            .also {
                filterBuilder.nodeCount++
                filterBuilder.lastCreated = it
            }
    }
}
