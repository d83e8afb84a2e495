package com.meta.spatial.core

import java.util.HashMap

/**
 * Holds at most one instance per entity ID.
 */
class ComponentPool<T : ComponentBase>(private val producer: () -> T, private val name : String) {

  private val objRefPool = HashMap<Long, T>()

  fun borrow(entID: Long): Pair<T, Boolean> {
    // Only find from existing
    if (objRefPool.containsKey(entID)) {
      val result = objRefPool[entID]
      if (result != null) {
        // The instance is dirty when its last mutation version differs from its current timestamp.
        val dirty = result.lastMutationVersion != result.timeStamp.toULong()
        // true is returned only for a clean, cachable instance. Otherwise the same object comes
        // back with false, so the caller treats it as new.
        if (!dirty && result.cachable) {
          CP_Stats_ComponentBorrows++
          result.recycled = false
          // All checks passed return
          return Pair(result, true) // recycled
        } else {
          // Track statistics we missed
          if (dirty) {
            CP_Stats_ComponentBorrowFailedDirty++
          }

          if (!result.cachable) {
            CP_Stats_ComponentBorrowFailedNotCachable++
          }

          result.recycled = false
          return Pair(result, false) // newly made
        }
      }
    }

    //  No existing item, create a new one
    CP_Stats_ComponentCreates++
    return Pair(borrowOrCreate(entID), false) // newly made
  }

  /**
   * Always makes a new instance and replaces any entry stored for entID.
   */
  private fun borrowOrCreate(entID: Long): T {
    val result = producer()
    result.setPool(this@ComponentPool, entID)
    objRefPool[entID] = result
    return result
  }

  fun createWithoutEnt(): Pair<T, Boolean> {
    val newObj = producer()
    // ID 0 marks an entity-less component. It is never stored, and recycle ignores it.
    newObj.setPool(this, 0)
    return Pair(newObj, false) // newly made
  }

  fun recycle(obj: ComponentBase, entID: Long) {
    if (entID == 0L) { // never recycle Entityless(e.g. no entity id) components
      return
    }

    // Only sets a flag. The object stays pooled until clearEnt or clear.
    obj.recycled = true // recycled
  }

  fun hasComponent(entID: Long) : Boolean {
    return objRefPool.containsKey(entID)
  }

  /** Signal that Entity is destroyed */
  fun clearEnt(entID: Long) {
    objRefPool.remove(entID)
  }

  /** Clear the entire pool */
  fun clear() {
    objRefPool.clear()
  }
}
