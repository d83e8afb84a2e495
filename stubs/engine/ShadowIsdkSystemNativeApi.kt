// Stands in for the native interaction SDK (libMetaSpatialSDKIsdk) behind
// com.meta.spatial.isdk.IsdkSystemNativeApi. It keeps what it is told (scene handle, debug tools,
// transformers, pointer distance, panel priorities, features), gives each decorator name a stable
// id, and each tick returns the pointer events queued in `pendingEvents` (none unless something
// queues them), whose decorator values are looked up in `decoratorValues`. It does no hit testing
// or grabbing of its own.
package com.meta.spatial.stubs.engine

import com.meta.spatial.runtime.PointerEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(className = "com.meta.spatial.isdk.IsdkSystemNativeApi", isInAndroidSdk = false)
class ShadowIsdkSystemNativeApi {
  companion object {
    /** Events handed out, all at once, by the next tick. */
    val pendingEvents = ArrayDeque<PointerEvent>()
    /** (event id, decorator id) to value. */
    val decoratorValues = HashMap<Pair<Int, Long>, Long>()
    private val decoratorIds = LinkedHashMap<String, Long>()
    var sceneHandle = 0L
    var initialized = false
    var debugTools = false
    var transformers = false
    var pointerDistance = 0f
    val panelPriorities = HashMap<Long, Float>()
    val features = HashMap<Int, Boolean>()

    fun decoratorId(name: String): Long = decoratorIds.getOrPut(name) { decoratorIds.size + 1L }

    @Resetter
    @JvmStatic
    fun reset() {
      pendingEvents.clear()
      decoratorValues.clear()
      decoratorIds.clear()
      sceneHandle = 0L
      initialized = false
      debugTools = false
      transformers = false
      pointerDistance = 0f
      panelPriorities.clear()
      features.clear()
    }
  }

  @Implementation
  protected fun nativeInit(sceneMeshHandle: Long) {
    sceneHandle = sceneMeshHandle
    initialized = true
  }

  @Implementation
  protected fun nativeDestroy() {
    initialized = false
  }

  @Implementation
  protected fun nativeTick(dataModel: Long, delta: Double, time: Double): Array<PointerEvent>? {
    if (pendingEvents.isEmpty()) return null
    val events = pendingEvents.toTypedArray()
    pendingEvents.clear()
    return events
  }

  @Implementation
  protected fun nativeEnableDebugTools(enable: Boolean) {
    debugTools = enable
  }

  @Implementation
  protected fun nativeEnableTransformers(enable: Boolean) {
    transformers = enable
  }

  @Implementation
  protected fun nativeSetFeatureEnabled(feature: Int, enabled: Boolean) {
    features[feature] = enabled
  }

  @Implementation
  protected fun nativeSetScenePointerDistance(zDistanceMeter: Float) {
    pointerDistance = zDistanceMeter
  }

  @Implementation
  protected fun nativeGetEventDecoratorId(name: String): Long = decoratorId(name)

  @Implementation
  protected fun nativeGetEventDecoratorValueLong(pointerEventId: Int, decoratorId: Long): Long? =
      decoratorValues[pointerEventId to decoratorId]

  @Implementation
  protected fun nativeSetPanelCollisionPriority(entityId: Long, priority: Float) {
    panelPriorities[entityId] = priority
  }
}
