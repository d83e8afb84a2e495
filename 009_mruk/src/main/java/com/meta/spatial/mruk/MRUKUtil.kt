/*
 * Helpers for entities: destroy a subtree linked by TransformParent, compute a box volume, and
 * list the anchors whose parentAnchor equals an entity.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.toolkit.TransformParent
import kotlin.math.abs

/**
 * Children are destroyed depth-first before this entity, and each level re-runs the full
 * TransformParent query.
 */
internal fun Entity.destroyWithChildren() {
  for (child in Query.where { has(TransformParent.id) }.eval()) {
    if (child.getComponent<TransformParent>().entity.id == id) {
      child.destroyWithChildren()
    }
  }
  destroy()
}

/**
 * abs keeps the result non-negative when min exceeds max on an axis; for example, min (0,0,0) and
 * max (2,3,-1) give 2*3*1 = 6.
 */
internal fun Bound3D.getVolume(): Float {
  val x = abs(max.x - min.x)
  val y = abs(max.y - min.y)
  val z = abs(max.z - min.z)
  return x * y * z
}

internal fun mrukAnchorChildren(entity: Entity): List<Entity> {
  return Query.where { has(MRUKAnchor.id) }.eval().filter {
    it.getComponent<MRUKAnchor>().parentAnchor == entity
  }.toList()
}
