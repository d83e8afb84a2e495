package com.meta.spatial.core

/**
 * Registry of numeric IDs for components and attributes.
 *
 * The ID maps are set through [install]. IDs are then looked up using [component] (keyed by
 * component name) and [attribute] (keyed by class name + dot + property name).
 *
 * If the maps are not installed or an ID is missing, a descriptive error is thrown.
 */
public object SpatialIdRegistry {
  /**
   * Both maps stay null until install runs, and lookups throw IllegalStateException before then.
   */
  private var componentIds: Map<String, Int>? = null
  private var attributeIds: Map<String, Int>? = null

  /** Installs the component and attribute ID maps. */
  public fun install(
      componentMap: Map<String, Int>,
      attributeMap: Map<String, Int>
  ) {
    // The maps are stored as given, not copied. A second install replaces both.
    componentIds = componentMap
    attributeIds = attributeMap
  }

  /** Returns the ID for the given component name. */
  public fun component(name: String): Int {
    val ids = checkNotNull(componentIds) {
      "SpatialIdRegistry.install(...) was not called before component '$name' was loaded"
    }
    // A missing name throws IllegalStateException rather than falling back to a default ID.
    return checkNotNull(ids[name]) {
      "No component ID assigned for '$name'. " +
          "Build-time ID assignment did not see this component's schema."
    }
  }

  /** Returns the ID for the given attribute (class name, property name). */
  public fun attribute(className: String, propName: String): Int {
    val ids = checkNotNull(attributeIds) {
      "SpatialIdRegistry.install(...) was not called before attribute '$className.$propName' was loaded"
    }
    // "Transform" with "position" gives the key "Transform.position".
    val key = "$className.$propName"
    return checkNotNull(ids[key]) {
      "No attribute ID assigned for '$key'. " +
          "Build-time ID assignment did not see this attribute's schema."
    }
  }

  /**
   * Returns to the uninstalled state, so lookups throw until install runs again.
   */
  @SpatialSDKInternalTestingAPI
  public fun reset() {
    componentIds = null
    attributeIds = null
  }
}
