package com.meta.spatial.spatialaudio

/**
 * Stores at most one session ID per register ID. The same session ID may be stored under several
 * register IDs.
 */
class AudioSessionIdManager() {
  /** Map of registered session IDs. The key is the register ID, and the value is the session ID. */
  private val registeredSessionIds = mutableMapOf<Int, Int>()

  /** Registers a session ID under a register ID, replacing any session ID already stored there. */
  fun registerSessionId(registerId: Int, sessionId: Int) {
    registeredSessionIds[registerId] = sessionId
  }

  /** Retrieves the session ID for a given register ID, or null if none is registered. */
  fun getSessionId(registerId: Int): Int? {
    // Stored values are non-null, so null here only means the register ID is absent.
    return registeredSessionIds[registerId]
  }

  /** Unregisters the session ID of a register ID. If none is registered, it does nothing. */
  fun unregisterSessionId(registerId: Int) {
    registeredSessionIds.remove(registerId)
  }

  /** Checks if a session ID is registered under the given register ID. */
  fun isRegistered(registerId: Int): Boolean = registeredSessionIds.containsKey(registerId)
}
