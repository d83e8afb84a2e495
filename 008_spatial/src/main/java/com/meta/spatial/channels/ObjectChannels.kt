/*
 * Factory and lookup helpers: create and createRendezvous build InProcessChannel instances tagged
 * with a type token taken from the reified type, and discover derives the same token to find
 * matching channels in InProcessRegistry. Capability calls pass the channel id straight to the
 * registry.
 */
package com.meta.spatial.channels

import com.meta.spatial.channels.impl.InProcessChannel

object ObjectChannels {
  inline fun <reified T : Any> create(
    capacity: Int = 64,
    onBufferOverflow: BufferOverflow = BufferOverflow.THROW,
  ): ObjectChannel<T> {
    // The qualified name is null for local and anonymous classes, so the JVM name is used; every
    // method here must build the token the same way or discover misses channels.
    val typeToken = T::class.qualifiedName ?: T::class.java.name
    return InProcessChannel(typeToken = typeToken, capacity = capacity, onBufferOverflow = onBufferOverflow)
  }

  inline fun <reified T : Any> createRendezvous(): ObjectChannel<T> {
    val typeToken = T::class.qualifiedName ?: T::class.java.name
    return InProcessChannel(
        typeToken = typeToken,
        capacity = 0,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )
  }

  inline fun <reified T : Any> discover(): List<ObjectChannel<T>> {
    val typeToken = T::class.qualifiedName ?: T::class.java.name
    // Ids unregistered between the two lookups are dropped by mapNotNull.
    return InProcessRegistry.discoverByType(typeToken).mapNotNull { id ->
      @Suppress("UNCHECKED_CAST") InProcessRegistry.lookup(id) as? ObjectChannel<T>
    }
  }

  /**
   * T is not reified here, so the cast cannot check the element type; the caller's choice of T is
   * trusted.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> discoverByCapability(capability: String): List<ObjectChannel<T>> =
      InProcessRegistry.discoverByCapability(capability).mapNotNull { id ->
        InProcessRegistry.lookup(id) as? ObjectChannel<T>
      }

  fun advertise(channel: ObjectChannel<*>, capability: String) =
      InProcessRegistry.advertise(channel.id, capability)

  fun removeCapability(channel: ObjectChannel<*>, capability: String) =
      InProcessRegistry.removeCapability(channel.id, capability)

  fun <T : Any> resolve(ref: ObjectChannelRef<T>): ObjectChannel<T>? = ref.resolve()
}
