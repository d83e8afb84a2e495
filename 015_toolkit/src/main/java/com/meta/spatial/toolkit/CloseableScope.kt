package com.meta.spatial.toolkit

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** CloseableScope allowing [CoroutineScope] to be used with the use function. */
class CloseableScope(override val coroutineContext: CoroutineContext) : CoroutineScope, Closeable {

  /** @suppress */
  override fun close() {
    // Cancels the Job in the context, and so every coroutine started in this scope. If the context
    // has no Job, nothing happens.
    coroutineContext.cancel()
  }
}
