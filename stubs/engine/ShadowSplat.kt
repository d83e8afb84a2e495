// Stands in for the native Gaussian splat renderer (libMetaSpatialSDKSplat) behind SplatSystem:
// per entity the loaded buffer's size, format and hittable ordinals, visibility and transform. No
// drawing; the renderer reports itself initialized once nativeInit ran.
package com.meta.spatial.stubs.engine

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object SplatStore {
  class Loaded(val size: Int, val format: Int, val hittable: Int)

  var initialized = false
  val loaded = HashMap<Long, Loaded>()
  val visible = HashMap<Long, Boolean>()
  /** entity id -> tx, ty, tz, qw, qx, qy, qz, sx, sy, sz */
  val transforms = HashMap<Long, FloatArray>()

  fun reset() {
    initialized = false
    loaded.clear()
    visible.clear()
    transforms.clear()
  }
}

@Implements(className = "com.meta.spatial.splat.SplatSystem", isInAndroidSdk = false)
class ShadowSplatSystem {
  @Implementation
  fun nativeInit(appInst: Long) {
    SplatStore.reset()
    SplatStore.initialized = true
  }

  @Implementation
  fun nativeSetSplatVisibility(appInst: Long, entityID: Long, visibility: Boolean) {
    SplatStore.visible[entityID] = visibility
  }

  @Implementation
  fun nativeClearSplatData(appInst: Long, entityID: Long) {
    SplatStore.loaded.remove(entityID)
    SplatStore.transforms.remove(entityID)
  }

  @Implementation
  fun nativeUpdateSplatTransform(
      appInst: Long,
      entityID: Long,
      tx: Float,
      ty: Float,
      tz: Float,
      qw: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      sx: Float,
      sy: Float,
      sz: Float
  ) {
    SplatStore.transforms[entityID] = floatArrayOf(tx, ty, tz, qw, qx, qy, qz, sx, sy, sz)
  }

  @Implementation
  fun nativeIsSplatRendererInitialized(appInst: Long): Boolean = SplatStore.initialized

  @Implementation
  fun nativeLoadSplatFromBuffer(
      appInst: Long,
      entityID: Long,
      buffer: ByteArray,
      bufferSize: Int,
      bufferFormat: Int,
      hittable: Int
  ) {
    SplatStore.loaded[entityID] = SplatStore.Loaded(bufferSize, bufferFormat, hittable)
  }
}
