/*
 * Maps slash-separated paths of Named entity names to entities along TransformParent links, and
 * back again. An absolute lookup picks a root among parentless entities with the first name, then
 * passes the remaining names to DataModel.findByPath. Relative and child lookups start from a
 * given entity instead. pathOf climbs the parents, prepending names. Duplicate root names are
 * logged once per (parent, name) through a bounded, synchronized set.
 */
package com.meta.spatial.toolkit

import android.util.Log
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.FilterBuilder
import com.meta.spatial.core.Query
import com.meta.spatial.core.QueryBuilder
import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
object EntityPath {
  const val SEPARATOR = "/"

  fun find(
      path: String,
      dataModel: DataModel? = EntityContext.getDataModel(),
  ): Entity? {
    // Without a data model the result is null before the path is checked, so even a relative path
    // does not throw here.
    dataModel ?: return null
    require(path.startsWith(SEPARATOR)) {
      "Absolute path must start with '$SEPARATOR': '$path'. " +
          "For relative lookup use Entity.findRelative(path)."
    }
    val names = splitPath(path)
    // Empty segments are dropped, so "/" or "//" yields no names and null, while "/a//b" becomes
    // [a, b].
    if (names.isEmpty()) return null
    val root = findRoot(names[0], dataModel) ?: return null
    if (names.size == 1) return root
    return resolve(root, dataModel, names.subList(1, names.size).toTypedArray())
  }

  fun findRelative(
      start: Entity,
      path: String,
  ): Entity? {
    val names = splitPath(path)
    // A blank path returns start itself; a leading separator is ignored, so "/a" and "a" resolve
    // alike here.
    if (names.isEmpty()) return start
    return resolve(start, start.dataModel, names.toTypedArray())
  }

  fun childOf(
      parent: Entity,
      name: String,
  ): Entity? = resolve(parent, parent.dataModel, arrayOf(name))

  private const val WARNED_COLLISIONS_MAX = 256
  private val warnedCollisions: MutableSet<Pair<Long, String>> =
      newBoundedLruSet(WARNED_COLLISIONS_MAX)

  // Root candidates are named entities without a parent (or parented to the null entity).
  private fun findRoot(
      name: String,
      data: DataModel,
  ): Entity? {
    // Exact-name matches are kept only if they lack a TransformParent or it points at the null
    // entity.
    val candidates =
        Query.where { has(Named.id) }
            .filter { by(Named.nameData).isEqualTo(name) }
            .eval(data)
            .filter { entity ->
              val parentTypeId =
                  requireNotNull(EntityContext.getComponentManager()).typeID(TransformParent::class)
              val tp =
                  entity
                      .tryReadIntoComponent(
                          entity.dataModel.getOrCreatePool(TransformParent::class).borrow(entity.id),
                          parentTypeId,
                      )
                      ?.let { it as TransformParent }
              tp == null || tp.entity.id == Entity.nullEntity().id
            }
    // The null entity id is the parent key, so root collisions are labeled "root" in the warning.
    return pickLowestId(candidates, Entity.nullEntity().id, name)
  }

  /**
   * Returns null for the null entity, a parent cycle, a missing Named, or a name that is empty or
   * holds the separator; otherwise, for example, b under root a gives "/a/b".
   */
  fun pathOf(entity: Entity): String? {
    if (entity.id == Entity.nullEntity().id) return null
    val names = ArrayDeque<String>()
    var current: Entity? = entity
    val seen = HashSet<Long>()
    while (current != null && current.id != Entity.nullEntity().id) {
      if (!seen.add(current.id)) return null
      val namedTypeId = requireNotNull(EntityContext.getComponentManager()).typeID(Named::class)
      val named =
          current
              .tryReadIntoComponent(
                  current
                      .dataModel
                      .getOrCreatePool(Named::class)
                      .borrow(current.id),
                  namedTypeId,
              )
              ?.let { it as Named }
              ?: return null
      // Such names would not survive splitPath, so the path could not be resolved again.
      if (named.name.isEmpty() || named.name.contains(SEPARATOR)) return null
      names.addFirst(named.name)
      val parentTypeId =
          requireNotNull(EntityContext.getComponentManager()).typeID(TransformParent::class)
      // A missing TransformParent ends the climb at this entity.
      val parentTP =
          current
              .tryReadIntoComponent(
                  current
                      .dataModel
                      .getOrCreatePool(TransformParent::class)
                      .borrow(current.id),
                  parentTypeId,
              )
              ?.let { it as TransformParent }
              ?: break
      val parentEntity = parentTP.entity
      current = if (parentEntity == null || parentEntity.id == Entity.nullEntity().id) null else parentEntity
    }
    return SEPARATOR + names.joinToString(SEPARATOR)
  }

  private fun resolve(
      start: Entity,
      data: DataModel,
      names: Array<String>,
  ): Entity? {
    val found =
        data.findByPath(
            start.id,
            TransformParent.entityId,
            Named.nameId,
            names,
        )
    // A 0 result is taken as no match.
    if (found == 0L) return null
    return Entity(data, found)
  }

  // Duplicate names resolve to the live entity with the lowest id; the collision is reported.
  private fun pickLowestId(
      matches: Sequence<Entity>,
      parentId: Long,
      name: String,
  ): Entity? {
    // Entities pending deletion are skipped, and any second live match sets hadDuplicates. For ids
    // 7, 3, 9: 7 is taken, 3 replaces it and 9 is skipped, giving 3 and one warning.
    var lowest: Entity? = null
    var hadDuplicates = false
    for (candidate in matches) {
      if (candidate.willBeDeleted()) continue
      val current = lowest
      if (current != null && candidate.id >= current.id) {
        hadDuplicates = true
        continue
      }
      if (lowest != null) hadDuplicates = true
      lowest = candidate
    }
    if (hadDuplicates) warnCollision(parentId, name)
    return lowest
  }

  private fun splitPath(path: String): List<String> = path.split(SEPARATOR).filter { it.isNotEmpty() }

  // Logs each (parent, name) collision only once while it remains in the bounded set.
  private fun warnCollision(parentId: Long, name: String) {
    val key = parentId to name
    // The set is shared, so access is synchronized; add is false for an already warned key.
    val isNew = synchronized(warnedCollisions) { warnedCollisions.add(key) }
    if (!isNew) return
    val parentLabel = if (parentId == Entity.nullEntity().id) "root" else "parent $parentId"
    Log.w(
        "EntityPath",
        "Multiple entities share name '$name' under $parentLabel; " +
            "resolving to lowest entity id.",
    )
  }
}
