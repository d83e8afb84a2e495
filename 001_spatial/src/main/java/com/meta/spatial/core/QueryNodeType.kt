/*
 * Declaration order sets the child order that QueryNode.and uses.
 */
package com.meta.spatial.core

enum class QueryNodeType {
  CHILDREN_OF,
  CHANGED,
  CHANGED_SINCE,
  HAS_CHANGED_SINCE,
  AND,
  HAS,
  OR,
}
