package com.meta.spatial.core

class MapDelegate<KeyT, ValT>(
    private val component: ComponentBase,
    private val parent: ExperimentalMapAttribute<KeyT, ValT>,
) {

  /** Retrieves an entry from the map */
  operator fun get(k: KeyT): ValT? {
    // Every accessor rejects a recycled component before touching the shared map.
    if (component.recycled) {
      throw RuntimeException("Component recycled")
    }

    // log a warning to help with debugging component lifecycle issues.
    if (BuildConfig.DEBUG &&
        component.creationCount > 0 && // only check if we've assigned a creation count.
        DM_Stats_Reset_Count - component.creationCount > 1) { // the component outlived a tick.
      SpatialLogger.warnWithContext(SpatialLogger.Category.ECS) {
        "Accessing data from an old component in MapDelegate - components are meant to be short lived and not kept between ticks" to
            mapOf(
                "componentType" to component::class.java.simpleName,
                "componentCreationCount" to component.creationCount,
                "currentResetCount" to DM_Stats_Reset_Count)
      }
    }

    // Reads also bump the version, so get is counted as a mutation of the map and component.
    parent.version = GlobalLastUpdate.incAndGet()
    component.lastMutationVersion = parent.version
    // A missing key or a stored null throws instead of returning null.
    return parent.map[k] ?: throw RuntimeException("attribute {$k} is not a map or the key or value type is not correct")
  }

  /** Create or replace an entry in the map */
  operator fun set(k: KeyT, v: ValT) {
    if (component.recycled) {
      throw RuntimeException("Component recycled")
    }

    parent.map[k] = v
    // One version value is shared so the map and component record the same stamp.
    val ver = GlobalLastUpdate.incAndGet()
    parent.version = ver
    component.lastMutationVersion = ver
  }

  /** Remove an entry in the map */
  fun remove(k: KeyT) {
    if (component.recycled) {
      throw RuntimeException("Component recycled")
    }

    parent.map.remove(k)
    val ver = GlobalLastUpdate.incAndGet()
    parent.version = ver
    component.lastMutationVersion = ver
  }

  /** Check the presence of a key in the map */
  fun containsKey(k: KeyT): Boolean {
    if (component.recycled) {
      throw RuntimeException("Component recycled")
    }

    // Unlike get, this check leaves versions unchanged.
    return parent.map.containsKey(k)
  }
}
