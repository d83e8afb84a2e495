package com.meta.spatial.core

/**
 * AST representation of entity query conditions.
 *
 * Nodes can be combined using logical operators:
 * - `and`: Entities must match both conditions
 * - `or`: Entities can match either condition
 */
@SpatialSDKExperimentalAPI
public sealed class CachedQueryNode {
  /** Leaf node: check if entity has the specified components. */
  public data class Has(val componentIds: IntArray) : CachedQueryNode() {
    /**
     * A data class compares IntArray fields by reference. Equality compares the array contents
     * instead, so Has nodes with the same ids are equal, and so are And and Or nodes built from
     * them.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Has) return false
      return componentIds.contentEquals(other.componentIds)
    }

    /**
     * A content-based hash keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int = componentIds.contentHashCode()
  }

  /** Logical AND: entity must match both child nodes. */
  public data class And(val left: CachedQueryNode, val right: CachedQueryNode) : CachedQueryNode()

  /** Logical OR: entity can match either child node. */
  public data class Or(val left: CachedQueryNode, val right: CachedQueryNode) : CachedQueryNode()

  /** Combine this node with another using logical AND. */
  public infix fun and(other: CachedQueryNode): CachedQueryNode = And(this, other)

  /** Combine this node with another using logical OR. */
  public infix fun or(other: CachedQueryNode): CachedQueryNode = Or(this, other)
}
