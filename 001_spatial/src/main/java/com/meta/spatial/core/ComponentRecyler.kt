/*
 * Queues components, then recycleAll calls recycle on each and empties the queue.
 */
package com.meta.spatial.core

class ComponentRecyler {
  private val list: MutableList<ComponentBase> = mutableListOf()

  fun recycle(component: ComponentBase) {
    list.add(component)
  }

  fun recycleAll() {
    list.forEach { it.recycle() }
    list.clear()
  }
}
