package com.meta.spatial.core

/**
 * A helper class that assists in creating filter graphs.
 */
public class ByMapFilterOperation<KeyType, ValueType>(
    val attrId: Int,
    val filterBuilder: FilterBuilder,
) {
  /**
   * Code 5 tests for the key. An unsupported key throws before nodeCount or lastCreated change.
   */
  public fun containsKey(key: KeyType): ByMapFilterNode<KeyType, ValueType> {
    val n = ByMapFilterNode<KeyType, ValueType>(attrId, filterBuilder).apply { withConditionKey(key, 5) }
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }
}
