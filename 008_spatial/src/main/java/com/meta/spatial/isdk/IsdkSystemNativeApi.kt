/*
 * Wraps the native interaction runtime in Kotlin: each public open method passes its arguments
 * unchanged to a private external function and returns that function's result. Because the methods
 * are open, a subclass can override them without touching the native bindings.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.runtime.PointerEvent

@DoNotStripNative
open class IsdkSystemNativeApi() {
  open fun init(sceneMeshHandle: Long) = nativeInit(sceneMeshHandle)

  open fun destroy() = nativeDestroy()

  /**
   * Advances the native side by delta and inputTime against the dataModel handle; the returned
   * pointer events may be null, so callers must check.
   */
  open fun tick(dataModel: Long, delta: Double, inputTime: Double): Array<PointerEvent>? =
      nativeTick(dataModel, delta, inputTime)

  open fun enableDebugTools(enable: Boolean) = nativeEnableDebugTools(enable)

  open fun enableTransformers(enable: Boolean) = nativeEnableTransformers(enable)

  private external fun nativeSetFeatureEnabled(feature: Int, enabled: Boolean)

  open fun setScenePointerDistance(zDistanceMeter: Float) =
      nativeSetScenePointerDistance(zDistanceMeter)

  /**
   * The id returned here is the decoratorId that getEventDecoratorValueLong expects, paired with a
   * pointer event id; that lookup can return null.
   */
  open fun getEventDecoratorId(decoratorName: String): Long = nativeGetEventDecoratorId(decoratorName)

  open fun getEventDecoratorValueLong(pointerEventId: Int, decoratorId: Long): Long? =
      nativeGetEventDecoratorValueLong(pointerEventId, decoratorId)

  open fun setPanelCollisionPriority(entityId: Long, priority: Float) =
      nativeSetPanelCollisionPriority(entityId, priority)

  private external fun nativeInit(sceneMeshHandle: Long)

  private external fun nativeDestroy()

  private external fun nativeTick(dataModel: Long, delta: Double, time: Double): Array<PointerEvent>?

  private external fun nativeEnableDebugTools(enable: Boolean)

  private external fun nativeEnableTransformers(enable: Boolean)

  private external fun nativeSetScenePointerDistance(zDistanceMeter: Float)

  private external fun nativeGetEventDecoratorId(name: String): Long

  private external fun nativeGetEventDecoratorValueLong(pointerEventId: Int, decoratorId: Long): Long?

  private external fun nativeSetPanelCollisionPriority(entityId: Long, priority: Float)
}
