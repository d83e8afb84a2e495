package com.meta.spatial.core

import android.net.Uri

/**
 * Each accessor is a replaceable lambda that returns null by default, so callers must handle null
 * until a real provider is assigned.
 */
object EntityContext {
  /** Accessor for the DataModel instance in use, or null if none is available. */
  var getDataModel: () -> DataModel? = { null }

  /** Accessor for the SystemManager instance in use, or null if none is available. */
  var getSystemManager: () -> SystemManager? = { null }

  /** Accessor for the ComponentManager instance in use, or null if none is available. */
  var getComponentManager: () -> ComponentManager? = { null }

  /**
   * Accessor for the base href used as the base for relative URIs, or null if none is available.
   */
  var getBaseHref: () -> Uri? = { null }
}
