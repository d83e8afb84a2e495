/*
 * Matches an entity whose id equals the captured anchor entity's id.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.Entity

internal class AnchorIdMatcher1(private val anchor: Entity) : Function1<Entity, Boolean> {
  override fun invoke(it: Entity): Boolean {
    return it.id == anchor.id
  }
}
