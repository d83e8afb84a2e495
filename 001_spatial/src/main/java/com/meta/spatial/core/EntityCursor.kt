package com.meta.spatial.core

/**
 * A cursor over a fixed list of entity ids, such as DataModel.deleted(): read [entity] until
 * [end], advancing with [next]. As an [EntityIterator], next() also returns the entity it passes.
 */
class EntityCursor internal constructor(
    private val dataModel: DataModel,
    private val ids: LongArray,
) : EntityIterator {
  private var index = 0

  fun end(): Boolean = index >= ids.size

  fun entity(): Entity = Entity(dataModel, ids[index])

  override fun hasNext(): Boolean = !end()

  override fun next(): Entity = entity().also { index++ }

  override fun close() {}
}
