/*
 * Holds only a channel id; resolve returns null when nothing is registered under it, and erasure
 * means T is unchecked.
 */
package com.meta.spatial.channels

data class ObjectChannelRef<T : Any>(val id: String) {

  @Suppress("UNCHECKED_CAST")
  fun resolve(): ObjectChannel<T>? = InProcessRegistry.lookup(id) as? ObjectChannel<T>
}
