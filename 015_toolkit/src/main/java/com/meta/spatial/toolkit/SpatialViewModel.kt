/*
 * Base for view models that own Closeable resources, kept by name in a concurrent map that the
 * caller may supply and share. A coroutine scope is stored in that map, and close() releases every
 * entry before calling onCleared().
 */
package com.meta.spatial.toolkit

import android.annotation.SuppressLint
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

abstract class SpatialViewModel(private val closeables: ConcurrentHashMap<String, Closeable> = ConcurrentHashMap()) :
    Closeable {

  /**
   * Runs once at construction. It reuses a scope already stored under the key, otherwise it
   * creates one. putIfAbsent makes a racing creator adopt the stored scope, so only one scope is
   * kept. The cast fails if a non-scope Closeable sits under the key.
   */
  protected val viewModelScope: CoroutineScope = run {
    var scope: Closeable? = closeables[VIEW_MODEL_SCOPE_KEY]
    if (scope == null) {
      scope = CloseableScope(SupervisorJob() + Dispatchers.Main.immediate)
      val oldScope = closeables.putIfAbsent(VIEW_MODEL_SCOPE_KEY, scope)
      if (oldScope != null) {
        scope = oldScope
      }
    }
    scope as CoroutineScope
  }

  override fun close() {
    closeables.values.forEach { it.close() }
    onCleared()
  }

  @SuppressLint("WeakerAccess")
  internal fun onCleared() {}

  companion object {
    private const val VIEW_MODEL_SCOPE_KEY = "com.meta.spatial.viewmodelscope"
  }
}
