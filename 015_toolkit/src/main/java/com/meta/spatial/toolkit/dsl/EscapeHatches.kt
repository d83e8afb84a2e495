package com.meta.spatial.toolkit.dsl

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext

/**
 * Access entity's raw properties directly.
 *
 * @param block Lambda receiving entity
 * @return Result of block
 */
inline fun <R> Entity.raw(block: Entity.() -> R): R = this.block()

/**
 * Access EntityContext DataModel.
 *
 * @param block Lambda receiving DataModel
 * @return Result of block
 */
inline fun <R> withDataModel(block: DataModel.() -> R): R {
  // Throws NullPointerException when EntityContext has no data model. withDataModelOrNull
  // tolerates that case instead.
  val dataModel = EntityContext.getDataModel()!!
  return dataModel.block()
}

/**
 * Access DataModel if available (nullable).
 *
 * @param block Lambda receiving DataModel
 * @return Result of block or null if no DataModel
 */
inline fun <R> withDataModelOrNull(block: DataModel.() -> R): R? {
  val dataModel = EntityContext.getDataModel()
  // A missing data model skips the block, and null also comes back when the block itself returns
  // null.
  return dataModel?.block()
}

/**
 * Access the entity ID.
 */
val Entity.entityId: Long
  get() = this.id

/**
 * Check if entity is valid and alive (not deleted).
 */
val Entity.isValid: Boolean
  get() = this.id != 0L && !this.willBeDeleted()

/**
 * Check if entity exists (has a valid ID).
 */
val Entity.exists: Boolean
  get() = this.id != 0L

/**
 * Check if entity is a null/empty entity.
 */
val Entity.isNullEntity: Boolean
  get() = this.id == 0L
