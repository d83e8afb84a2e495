// Stand-in for the native engine's object table: every engine object (scene, scene object, mesh,
// material, texture, swapchain, light, layer, audio asset …) is a unique non-zero handle with the
// values last set on it, so what was set comes back when read.
package com.meta.spatial.stubs.engine

object Engine {
  private val objects = HashMap<Long, HashMap<String, Any?>>()

  fun create(vararg values: Pair<String, Any?>): Long {
    val h = Handles.next()
    objects[h] = hashMapOf(*values)
    return h
  }

  fun put(handle: Long, key: String, value: Any?) {
    objects.getOrPut(handle) { HashMap() }[key] = value
  }

  @Suppress("UNCHECKED_CAST") fun <V> get(handle: Long, key: String): V? = objects[handle]?.get(key) as V?

  @Suppress("UNCHECKED_CAST")
  fun <V> getOrPut(handle: Long, key: String, init: () -> V): V =
      objects.getOrPut(handle) { HashMap() }.getOrPut(key, init) as V

  fun remove(handle: Long, key: String) {
    objects[handle]?.remove(key)
  }

  fun removeIf(handle: Long, test: (String) -> Boolean) {
    objects[handle]?.keys?.removeIf(test)
  }

  fun destroy(handle: Long) {
    objects.remove(handle)
  }
}
