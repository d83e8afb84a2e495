/*
 * Describes a typed channel with suspending and non-blocking send and receive, a Flow view,
 * closing, and conversion to an id-only reference.
 */
package com.meta.spatial.channels

import kotlinx.coroutines.flow.Flow

interface ObjectChannel<T : Any> {
  val id: String

  val isClosedForSend: Boolean
  val isClosedForReceive: Boolean

  suspend fun send(value: T)

  fun trySend(value: T): Boolean

  suspend fun receive(): T

  fun tryReceive(): T?

  fun asFlow(): Flow<T>

  fun close()

  fun toRef(): ObjectChannelRef<T>
}
