package com.meta.spatial.introspection

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handle returned from [IntrospectionRegistry.register]. When closed the node is removed from the
 * global registry.
 *
 * Closing is idempotent — calling [close] multiple times is safe.
 */
class Handle internal constructor(internal val path: String, private val onClose: (String) -> Unit) {
  private val closed = AtomicBoolean(false)

  /** Unregister the node. Idempotent. */
  fun close() {
    // compareAndSet lets exactly one caller, even under concurrent close calls, run onClose.
    if (closed.compareAndSet(false, true)) {
      onClose(path)
    }
  }
}
