/*
 * Registers one listener on each entity the query returns, and on later calls only on entities
 * whose id it has not yet recorded.
 */
package com.meta.spatial.core

@Deprecated("Use Entity's registerEventListener instead")
class QueryEventListenerManager<T : EventArgs>(
    val query: Query,
    val eventName: String,
    val listener: (Entity, T) -> Unit
) {
  private var registrations: HashSet<Long> = HashSet<Long>()

  fun registerMissing() {
    for (entity in query.eval()) {
      if (!registrations.contains(entity.id)) {
        entity.registerEventListener(eventName, listener)
        registrations.add(entity.id)
      }
    }
  }

  fun dispose() {
    // Clears only the recorded ids, so the next registerMissing registers again on every matching
    // entity.
    registrations = HashSet<Long>()
  }

  fun finalize() {
    dispose()
  }
}
