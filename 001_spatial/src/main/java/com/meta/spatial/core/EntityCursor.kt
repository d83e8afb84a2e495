package com.meta.spatial.core

/**
 * The entities of DataModel.deleted(): a Sequence, and also a cursor that reads [entity] until
 * [end], advancing with [next] and released with [close].
 */
class EntityCursor internal constructor(
    private val dataModel: DataModel,
    private val ids: LongArray,
) : Sequence<Entity> {
  private var index = 0

  override fun iterator(): Iterator<Entity> = ids.asSequence().map { Entity(dataModel, it) }.iterator()

  fun end(): Boolean = index >= ids.size

  fun entity(): Entity = Entity(dataModel, ids[index])

  fun next() {
    index++
  }

  fun close() {}
}
