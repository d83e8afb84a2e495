// Stands in for the native Data Model Inspector (libMetaSpatialSDKDataModelInspector) behind
// DataModelInspectorFeature and TickDataModelInspectorSystem. The real one is a network server for
// the desktop inspector; this one opens nothing and records the port, ticks and selected entities.
package com.meta.spatial.stubs.engine

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object InspectorStore {
  var port: Int? = null
  var lastTickVersion = -1
  val selected = LinkedHashSet<Long>()
  var destroyed = false

  fun reset() {
    port = null
    lastTickVersion = -1
    selected.clear()
    destroyed = false
  }
}

@Implements(
    className = "com.meta.spatial.datamodelinspector.DataModelInspectorFeature",
    isInAndroidSdk = false)
class ShadowDataModelInspectorFeature {
  @Implementation
  fun nativeCreate(appHandle: Long, dataModelPtr: Long, port: Short) {
    InspectorStore.reset()
    InspectorStore.port = port.toInt() and 0xFFFF
  }
}

@Implements(
    className = "com.meta.spatial.datamodelinspector.TickDataModelInspectorSystem",
    isInAndroidSdk = false)
class ShadowTickDataModelInspectorSystem {
  @Implementation
  fun nativeDestroy() {
    InspectorStore.destroyed = true
  }

  @Implementation
  fun nativeTick(attributeInfoMapVersion: Int) {
    InspectorStore.lastTickVersion = attributeInfoMapVersion
  }

  @Implementation
  fun nativeToggleEntitySelection(entityId: Long) {
    if (!InspectorStore.selected.remove(entityId)) {
      InspectorStore.selected.add(entityId)
    }
  }
}
