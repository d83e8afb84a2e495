package com.meta.spatial.channels.select

import com.meta.spatial.channels.ObjectChannel

/**
 * Sealed, so the when in selectOnce needs no else branch.
 */
sealed class ObjectSelectCase<T : Any> {
  /** A special case to receive a message from an ObjectChannel */
  data class Receive<T : Any>(val channel: ObjectChannel<T>, val handler: suspend (T) -> Unit) :
      ObjectSelectCase<T>()
}
