/*
 * Assembles a query as a binary tree of QueryNode objects and encodes it to an IntArray. Every
 * factory method goes through createNode, which counts nodes and remembers the newest one.
 * QueryNode's and/or link two nodes under a new parent made through this same builder. build
 * climbs from the newest node to the root, rejects the tree if any created node lies outside that
 * root, then lets the root generate the encoding.
 */
package com.meta.spatial.core

class QueryBuilder {
  internal var lastCreated: QueryNode? = null
  internal var nodeCount = 0

  @PublishedApi
  internal fun createNode(type: QueryNodeType, args: Array<Int>? = null): QueryNode {
    val n = QueryNode(type, args, this)
    nodeCount++
    lastCreated = n
    return n
  }

  fun has(vararg componentTypes: Int): QueryNode = createNode(QueryNodeType.HAS, componentTypes.toTypedArray())

  fun changed(vararg componentTypes: Int): QueryNode =
      createNode(QueryNodeType.CHANGED, componentTypes.toTypedArray())

  @SpatialSDKExperimentalAPI
  fun changedSince(componentType: Int, version: ULong): QueryNode {
    // The 64-bit version travels as two Ints, low 32 bits then high 32 bits; e.g. 0x1_00000002
    // gives 2 then 1.
    return createNode(
        QueryNodeType.CHANGED_SINCE,
        arrayOf(
            componentType,
            version.toUInt().toInt(),
            version.shr(Int.SIZE_BITS).toUInt().toInt(),
        )
    )
  }

  @SpatialSDKExperimentalAPI
  fun hasChangedSince(componentTypes: IntArray, version: ULong): QueryNode {
    // Layout is the component types followed by the version's low and high 32-bit halves, so the
    // array is two longer than the input.
    val args = IntArray(componentTypes.size + 2)
    componentTypes.copyInto(args)
    args[componentTypes.size] = version.toUInt().toInt()
    args[componentTypes.size + 1] = version.shr(Int.SIZE_BITS).toUInt().toInt()
    return createNode(QueryNodeType.HAS_CHANGED_SINCE, args.toTypedArray())
  }

  @SpatialSDKExperimentalAPI
  fun childrenOf(ent: Entity, attrID: Int): QueryNode {
    // The entity id is split into low and high halves like a version, with attrID placed last.
    val id = ent.id.toULong()
    return createNode(
        QueryNodeType.CHILDREN_OF,
        arrayOf(id.toUInt().toInt(), id.shr(Int.SIZE_BITS).toUInt().toInt(), attrID),
    )
  }

  inline fun <reified T : ComponentBase> has1(): QueryNode {
    // requireNotNull throws IllegalArgumentException when EntityContext has no component manager.
    val manager = requireNotNull(EntityContext.getComponentManager())
    return has(manager.typeID(T::class))
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase> has2(): QueryNode {
    val manager = requireNotNull(EntityContext.getComponentManager())
    val id1 = manager.typeID(A::class)
    val id2 = manager.typeID(B::class)
    return has(id1, id2)
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase> has3(): QueryNode {
    val manager = requireNotNull(EntityContext.getComponentManager())
    val id1 = manager.typeID(A::class)
    val id2 = manager.typeID(B::class)
    val id3 = manager.typeID(C::class)
    return has(id1, id2, id3)
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase, reified D : ComponentBase> has4(): QueryNode {
    val manager = requireNotNull(EntityContext.getComponentManager())
    val id1 = manager.typeID(A::class)
    val id2 = manager.typeID(B::class)
    val id3 = manager.typeID(C::class)
    val id4 = manager.typeID(D::class)
    return has(id1, id2, id3, id4)
  }

  inline fun <reified T : ComponentBase> changed1(): QueryNode {
    val manager = requireNotNull(EntityContext.getComponentManager())
    return changed(manager.typeID(T::class))
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase> changed2(): QueryNode {
    val manager = requireNotNull(EntityContext.getComponentManager())
    val id1 = manager.typeID(A::class)
    val id2 = manager.typeID(B::class)
    return changed(id1, id2)
  }

  inline fun <reified T : ComponentBase> hasChanged1(): QueryNode {
    val manager = requireNotNull(EntityContext.getComponentManager())
    val id1 = manager.typeID(T::class)
    val q1 = has(id1)
    val q2 = changed(id1)
    return q1.and(q2)
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase> hasChanged2(): QueryNode {
    val manager = requireNotNull(EntityContext.getComponentManager())
    val id1 = manager.typeID(A::class)
    val id2 = manager.typeID(B::class)
    // Builds HAS(A,B) AND (CHANGED(A) OR CHANGED(B)), which creates five nodes in total.
    val q1 = has(id1, id2)
    val qn1 = changed(id1)
    val qn2 = changed(id2)
    val q2 = qn1.or(qn2)
    return q1.and(q2)
  }

  fun build(): IntArray {
    // The newest node is normally the last and/or parent, so climbing parents from it reaches the
    // root.
    var root = lastCreated ?: throw Exception("No root node found")
    while (root.parent != null) {
      root = root.parent!!
    }
    // A mismatch means some created node is not under this root, e.g. a leaf made after the final
    // and/or, or two separate trees; nodeCount 3 with a root subtree of 1 throws.
    if (nodeCount != root.count()) {
      throw IllegalArgumentException("Invalid tree structure")
    }
    return root.generate()
  }
}
