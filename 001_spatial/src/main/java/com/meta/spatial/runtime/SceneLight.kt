/*
 * Wraps a native light referenced by a Long handle, where 0 means there is no light. The companion
 * factories call nativeCreateLight and return null when it yields 0. Instance methods forward to
 * native functions, and each returns false without a native call once the handle is 0. Spot angles
 * are taken in degrees and converted to radians before crossing to native code. destroy clears the
 * handle only when the native destroy reports success, and the finalizer schedules destroy through
 * MainThreadCleanup.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Vector3

@DoNotStripNative @HoldsNativeHandle
class SceneLight(handle: Long) {
  /**
   * Only destroy changes this value, setting it to 0 after a successful native destroy; isValid
   * reads it to gate every native call.
   */
  var handle = handle
    private set

  fun isValid(): Boolean {
    return handle != 0L
  }

  private external fun nativeUpdateLight(
      handle: Long,
      posX: Float,
      posY: Float,
      posZ: Float,
      range: Float,
      colorR: Float,
      colorG: Float,
      colorB: Float,
      intensity: Float,
      dirX: Float,
      dirY: Float,
      dirZ: Float,
      spotOuterAngle_rad: Float,
      spotInnerAngle_rad: Float,
      type: Int,
      castsShadow: Boolean,
  ): Boolean

  /**
   * Every parameter is sent on each call, so any omitted argument resets that property to the
   * default shown rather than keeping an earlier value. For example, the default spotOuterAngle of
   * 45 is sent as about 0.785 radians.
   */
  fun update(
      position: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
      range: Float = 10.0f,
      color: Vector3 = Vector3(1.0f, 1.0f, 1.0f),
      intensity: Float = 1.0f,
      direction: Vector3 = Vector3(0.0f, -1.0f, 0.0f),
      spotOuterAngle: Float = 45.0f,
      spotInnerAngle: Float = 30.0f,
      type: SceneLightType = SceneLightType.Point,
      castsShadow: Boolean = false,
  ): Boolean {
    if (!isValid()) {
      return false
    }

    return nativeUpdateLight(
        handle,
        position.x,
        position.y,
        position.z,
        range,
        color.x,
        color.y,
        color.z,
        intensity,
        direction.x,
        direction.y,
        direction.z,
        Math.toRadians(spotOuterAngle.toDouble()).toFloat(),
        Math.toRadians(spotInnerAngle.toDouble()).toFloat(),
        type.id,
        castsShadow,
    )
  }

  private external fun nativeDestroyLight(handle: Long): Boolean

  fun destroy(): Boolean {
    if (!isValid()) {
      return false
    }

    val result = nativeDestroyLight(handle)
    // If the native destroy fails, the handle is kept, so isValid stays true and a later destroy,
    // such as the one scheduled by the finalizer, can try again.
    if (result) {
      handle = 0L
    }
    return result
  }

  private external fun nativeSetLightEnabled(handle: Long, enabled: Boolean): Boolean

  fun setEnabled(enabled: Boolean): Boolean {
    if (!isValid()) {
      return false
    }
    return nativeSetLightEnabled(handle, enabled)
  }

  private external fun nativeSetProjectionTexture(
      handle: Long,
      textureHandle: Long,
  ): Boolean

  fun setProjectionTexture(texture: SceneTexture?): Boolean {
    if (!isValid()) {
      return false
    }

    // A null texture is passed to native code as handle 0.
    return nativeSetProjectionTexture(handle, texture?.handle ?: 0L)
  }

  /**
   * After a successful destroy, the scheduled destroy returns false at once because the handle is
   * already 0.
   */
  protected fun finalize() {
    MainThreadCleanup.scheduleCleanup(this) { it.destroy() }
  }

  @DoNotStripNative
  companion object {
    private external fun nativeCreateLight(
        posX: Float,
        posY: Float,
        posZ: Float,
        range: Float,
        colorR: Float,
        colorG: Float,
        colorB: Float,
        intensity: Float,
        dirX: Float,
        dirY: Float,
        dirZ: Float,
        spotOuterAngle_rad: Float,
        spotInnerAngle_rad: Float,
        type: Int,
        castsShadow: Boolean,
    ): Long

    fun createPointLight(
        position: Vector3,
        range: Float = 10.0f,
        color: Vector3 = Vector3(1.0f, 1.0f, 1.0f),
        intensity: Float = 1.0f,
        castsShadow: Boolean = false,
    ): SceneLight? {
      // Point lights send a fixed direction of (0, -1, 0) and zero spot angles instead of caller
      // values.
      val handle =
          nativeCreateLight(
              position.x,
              position.y,
              position.z,
              range,
              color.x,
              color.y,
              color.z,
              intensity,
              0.0f,
              -1.0f,
              0.0f,
              0.0f,
              0.0f,
              SceneLightType.Point.id,
              castsShadow,
          )
      // A 0 handle means native creation failed, so null is returned rather than an invalid
      // SceneLight.
      if (handle == 0L) {
        return null
      }

      return SceneLight(handle)
    }

    fun createSpotLight(
        position: Vector3,
        direction: Vector3,
        range: Float = 10.0f,
        color: Vector3 = Vector3(1.0f, 1.0f, 1.0f),
        intensity: Float = 1.0f,
        spotOuterAngle: Float = 45.0f,
        spotInnerAngle: Float = 30.0f,
        castsShadow: Boolean = false,
    ): SceneLight? {
      // Makes the same native call as createPointLight, but with the caller's direction, the spot
      // angles converted from degrees to radians, and Spot as the type.
      val handle =
          nativeCreateLight(
              position.x,
              position.y,
              position.z,
              range,
              color.x,
              color.y,
              color.z,
              intensity,
              direction.x,
              direction.y,
              direction.z,
              Math.toRadians(spotOuterAngle.toDouble()).toFloat(),
              Math.toRadians(spotInnerAngle.toDouble()).toFloat(),
              SceneLightType.Spot.id,
              castsShadow,
          )
      if (handle == 0L) {
        return null
      }
      return SceneLight(handle)
    }
  }
}
