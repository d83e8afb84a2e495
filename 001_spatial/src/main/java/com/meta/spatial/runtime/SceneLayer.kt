/*
 * Wraps a layer owned by a Scene and identified by an integer id. Each setter forwards to the
 * matching Scene call with the id, flattening vector fields into separate floats. destroy removes
 * the layer from the scene, and a finalizer schedules that same destroy through MainThreadCleanup,
 * so a layer that is never destroyed directly is still removed.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4

@DoNotStripNative @HoldsNativeHandle
abstract class SceneLayer(protected val scene_: Scene, @JvmField @DoNotStrip protected val id_: Int) {
  /**
   * Guards destroy, so removeLayer runs at most once however many times destroy is called,
   * including the call scheduled by the finalizer.
   */
  private var destroyed = false

  fun destroy() {
    if (!destroyed) {
      destroyed = true
      scene_.removeLayer(id_)
    }
  }

  /**
   * Runs when the object is collected; instead of calling destroy directly, it hands destroy to
   * MainThreadCleanup.scheduleCleanup as the action.
   */
  protected fun finalize() {
    MainThreadCleanup.scheduleCleanup(this) { it.destroy() }
  }

  fun setScale(scale: Vector3) {
    scene_.setLayerScale(id_, scale.x, scale.y, scale.z)
  }

  /**
   * Sends only the numeric factor of each blend factor, in this order: source colour, destination
   * colour, source alpha, destination alpha.
   */
  fun setAlphaBlend(layerAlphaBlend: LayerAlphaBlend) {
    scene_.setLayerAlphaBlend(
        id_,
        layerAlphaBlend.sourceFactorColor.factor,
        layerAlphaBlend.destinationFactorColor.factor,
        layerAlphaBlend.sourceFactorAlpha.factor,
        layerAlphaBlend.destinationFactorAlpha.factor,
    )
  }

  fun setColorScaleBias(scale: Vector4, bias: Vector4) {
    scene_.setLayerColorScaleBias(id_, scale.x, scale.y, scale.z, scale.w, bias.x, bias.y, bias.z, bias.w)
  }

  fun setZIndex(zIndex: Int) {
    scene_.setLayerZIndex(id_, zIndex)
  }

  fun setSecure(secure: Boolean) {
    scene_.setLayerSecure(id_, secure)
  }

  fun setFilters(filters: Int) {
    scene_.setLayerFilters(id_, filters)
  }

  /*
    LayerUV Values:

    -------------------
    -     Left UV
    -------------------

    minUV --------------
    -                  -
    -                  -
    -                  -
    -------------- maxUV

    ------------------
    -    Right UV
    ------------------

    minRightUV ---------
    -                  -
    -                  -
    -                  -
    --------- maxRightUV
  */
  fun setClip(
      minUV: Vector2,
      maxUV: Vector2,
      minRightUV: Vector2 = minUV,
      maxRightUV: Vector2 = maxUV,
  ) {
    // If only minUV and maxUV are given, the right rectangle defaults to the same values; for
    // example, setClip(Vector2(0f, 0f), Vector2(0.5f, 1f)) sends 0, 0, 0.5, 1 twice.
    scene_.setLayerClip(
        id_,
        minUV.x,
        minUV.y,
        maxUV.x,
        maxUV.y,
        minRightUV.x,
        minRightUV.y,
        maxRightUV.x,
        maxRightUV.y,
    )
  }
}
