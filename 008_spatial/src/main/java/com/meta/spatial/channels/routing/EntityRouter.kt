package com.meta.spatial.channels.routing

import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannelRef
import java.util.concurrent.ConcurrentHashMap

/**
 * Routes messages to the correct channel based on entity ownership.
 *
 * The router maintains an entity -> channel mapping. A message sent for an
 * entity is delivered to the channel registered for that entity.
 *
 * Example:
 * ```
 * val router = EntityRouter<MovementRequest>()
 *
 * router.register(entityId = 1234L, channel)
 * router.send(entityId = 1234L, MovementRequest(...))
 * ```
 */
public class EntityRouter<T : Any> {

  private val routes = ConcurrentHashMap<Long, ObjectChannel<T>>()
  private val factories = ConcurrentHashMap<Long, () -> ObjectChannel<T>>()

  /**
   * Register a channel for an entity.
   *
   * @param entityId The entity ID to route to this channel
   * @param channel The channel to receive messages for this entity
   * @return A function that unregisters the entity
   */
  public fun register(entityId: Long, channel: ObjectChannel<T>): () -> Unit {
    // This replaces any earlier channel for the id and leaves an existing factory in place.
    routes[entityId] = channel
    // This removes whatever is under the id when called, including a later replacement and any
    // factory.
    return { unregister(entityId) }
  }

  /**
   * Unregister an entity's channel.
   */
  public fun unregister(entityId: Long) {
    routes.remove(entityId)
    factories.remove(entityId)
  }

  /**
   * Get the channel for an entity.
   */
  public fun get(entityId: Long): ObjectChannel<T>? = routes[entityId]

  /**
   * Get or create a channel for an entity.
   */
  public fun getOrCreate(entityId: Long, factory: () -> ObjectChannel<T>): ObjectChannel<T> =
      routes.computeIfAbsent(entityId) { factory() }

  /**
   * Set a factory for lazy channel creation.
   * When a send is attempted for an unregistered entity, the factory is called.
   */
  public fun setFactory(entityId: Long, factory: () -> ObjectChannel<T>) {
    factories[entityId] = factory
  }

  /**
   * Send a message to the entity's registered channel.
   *
   * @throws NoRouteException if no channel is registered for the entity
   */
  public suspend fun send(entityId: Long, message: T) {
    // A registered route wins over a factory. computeIfAbsent stores the created channel, so
    // concurrent senders share one channel. If the factory throws, nothing is stored.
    val channel =
        routes[entityId]
            ?: factories[entityId]?.let { factory -> routes.computeIfAbsent(entityId) { factory() } }
            ?: throw NoRouteException("No route registered for entity: $entityId")
    channel.send(message)
  }
  /**
   * Try to send a message without suspending.
   *
   * @return true if sent, false if channel full or no route
   */
  public fun trySend(entityId: Long, message: T): Boolean {
    // This never calls a factory, so an entity that only has a factory gets false.
    val channel = routes[entityId] ?: return false
    return channel.trySend(message)
  }

  /**
   * Check if an entity has a route.
   */
  public fun hasRoute(entityId: Long): Boolean = routes.containsKey(entityId)

  /**
   * Get a serializable ref for an entity's channel.
   */
  public fun getRef(entityId: Long): ObjectChannelRef<T>? = routes[entityId]?.toRef()

  /**
   * Get all registered entity IDs.
   */
  public fun registeredEntities(): Set<Long> = routes.keys.toSet()

  /**
   * Clear all routes.
   */
  public fun clear() {
    // Factories are cleared too, so a later send for any entity throws NoRouteException until
    // something is registered again.
    routes.clear()
    factories.clear()
  }
}
