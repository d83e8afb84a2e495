/*
 * Holds one node of a query tree: leaves carry encoded arguments, while AND/OR nodes link two
 * children. and/or create the parent through the shared builder and set the parent of both
 * children. generate encodes the tree recursively through Query's functions, and count supports
 * the consistency check in build.
 */
package com.meta.spatial.core

class QueryNode(
    val type: QueryNodeType,
    val args: Array<Int>?,
    val queryBuilder: QueryBuilder,
) {
  var parent: QueryNode? = null
  var left: QueryNode? = null
  var right: QueryNode? = null

  infix fun and(b: QueryNode): QueryNode {
    val n = queryBuilder.createNode(QueryNodeType.AND)
    parent = n
    b.parent = n

    // Children are ordered by enum ordinal, the lower one on the left; e.g. HAS and CHILDREN_OF
    // puts CHILDREN_OF left. With equal ordinals, this node stays left.
    if (b.type.ordinal < this.type.ordinal) {
      n.left = b
      n.right = this
    } else {
      n.left = this
      n.right = b
    }

    return n
  }

  infix fun or(b: QueryNode): QueryNode {
    val n = queryBuilder.createNode(QueryNodeType.OR)
    parent = n
    b.parent = n
    // Unlike and, or keeps the order of the call.
    n.left = this
    n.right = b
    return n
  }

  internal fun count(): Int {
    var cnt = 1
    cnt += left?.count() ?: 0
    cnt += right?.count() ?: 0
    return cnt
  }

  internal fun generate(): IntArray {
    return when (type) {
      QueryNodeType.AND ->
          Query.and(*arrayOf(requireNotNull(left).generate(), requireNotNull(right).generate()))
      QueryNodeType.OR ->
          Query.or(*arrayOf(requireNotNull(left).generate(), requireNotNull(right).generate()))
      QueryNodeType.CHANGED -> Query.changed(*requireNotNull(args).toIntArray())
      QueryNodeType.CHANGED_SINCE -> Query.changedSince(*requireNotNull(args).toIntArray())
      QueryNodeType.HAS -> Query.has(*requireNotNull(args).toIntArray())
      QueryNodeType.HAS_CHANGED_SINCE -> Query.hasChangedSince(*requireNotNull(args).toIntArray())
      QueryNodeType.CHILDREN_OF -> Query.childrenOf(*requireNotNull(args).toIntArray())
    }
  }
}
