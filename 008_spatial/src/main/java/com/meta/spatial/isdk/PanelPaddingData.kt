package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneObject
import kotlin.math.abs

/**
 * Data class to handle state for the transparent quads that show around panels.
 *
 * @param panelEntity The entity of the panel.
 * @param paddingEntity The entity of the transparent padding element.
 * @param sceneObject The scene object of the transparent padding element.
 */
@PublishedApi
internal data class PanelPaddingData(
    val panelEntity: Entity,
    val paddingEntity: Entity,
    val sceneObject: SceneObject,
    var inputListenerToken: Long = 0,
    var currentAlpha: Float = 0.0f,
    var targetAlpha: Float = 0f,
) {
  /**
   * Calculates a new alpha for this padding element.
   *
   * Applies [currentAlpha] to the first material of the scene object, then moves [currentAlpha] a
   * step towards [targetAlpha]. Does nothing once the two values are close enough.
   */
  fun updateAlpha() {
    // The ease only approaches the target asymptotically, so this threshold is what stops updates.
    if (abs(currentAlpha - targetAlpha) < 0.001f) {
      return
    }
    // Applied before stepping, so this shows the alpha from before the call.
    sceneObject.getMaterials()?.first()?.setAttribute(
        "colorFactor",
        Vector4(1f, 1f, 1f, currentAlpha),
    )
    // Eases exponentially, closing 20% of the remaining gap per call: from 0 towards 1 it goes
    // 0.2, 0.36, 0.488.
    currentAlpha = currentAlpha * (1f - UPDATE_SPEED) + targetAlpha * UPDATE_SPEED
  }

  @PublishedApi
  internal companion object {
    private const val UPDATE_SPEED = 0.2f
  }
}
