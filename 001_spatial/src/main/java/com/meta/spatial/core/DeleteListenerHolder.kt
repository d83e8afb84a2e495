package com.meta.spatial.core

/** Holds a listener that is invoked with the id of a deleted entity. */
@SpatialSDKExperimentalAPI
class DeleteListenerHolder(val listener: (entityId: Long) -> Unit) {
  /**
   * Lets a holder be called as holder(id), like the wrapped function.
   */
  operator fun invoke(entityId: Long) {
    listener(entityId)
  }
}
