/*
 * Keeps one process-wide map from channel id to channel, plus two reverse indexes from a type
 * token or a capability name to sets of ids, so channels can be found by id, type or capability.
 * Concurrent maps and key sets let threads call in at once, and unregister strips the id from
 * every index set.
 */
package com.meta.spatial.channels

import java.util.concurrent.ConcurrentHashMap

object InProcessRegistry {
  private val channels = ConcurrentHashMap<String, ObjectChannel<*>>()
  private val typeIndex = ConcurrentHashMap<String, MutableSet<String>>()
  private val capabilityIndex = ConcurrentHashMap<String, MutableSet<String>>()

  fun register(channel: ObjectChannel<*>, typeToken: String) {
    channels[channel.id] = channel
    // Registering an id again replaces the channel but leaves the id under any earlier type token.
    typeIndex.getOrPut(typeToken) { ConcurrentHashMap.newKeySet() }.add(channel.id)
  }

  fun unregister(id: String) {
    channels.remove(id)
    // Sets emptied here stay in the index as empty entries.
    typeIndex.values.forEach { it.remove(id) }
    capabilityIndex.values.forEach { it.remove(id) }
  }

  fun lookup(id: String): ObjectChannel<*>? = channels[id]

  fun discoverByType(typeToken: String): List<String> =
      typeIndex[typeToken]?.toList() ?: emptyList()

  fun advertise(id: String, capability: String) {
    // Capabilities are recorded only for ids registered at the time of the call.
    if (channels.containsKey(id)) {
      capabilityIndex.getOrPut(capability) { ConcurrentHashMap.newKeySet() }.add(id)
    }
  }

  fun removeCapability(id: String, capability: String) {
    capabilityIndex[capability]?.remove(id)
  }

  fun discoverByCapability(capability: String): List<String> =
      capabilityIndex[capability]?.toList() ?: emptyList()

  internal fun clear() {
    channels.clear()
    typeIndex.clear()
    capabilityIndex.clear()
  }
}
