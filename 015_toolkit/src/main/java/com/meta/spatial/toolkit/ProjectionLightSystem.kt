/*
 * Drives one light per entity that has both a ProjectionLight and a Transform, keeping each
 * entity's light, resolved texture and smoothed color in a State stored in a map keyed by entity.
 * Each frame, execute measures the elapsed time and hands every matching entity to processEntity.
 * That method resolves the panel texture once, then either binds the texture to the light or
 * averages its color on the CPU, and in both cases updates or recreates the light. delete and
 * destroy release the lights, and the declared dependency orders this system ahead of LightSystem.
 */
package com.meta.spatial.toolkit

import android.util.Log

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.SceneLight
import com.meta.spatial.runtime.SceneLightType
import com.meta.spatial.runtime.SceneTexture

import java.util.HashMap
import kotlin.math.exp

/**
 * Samples the average color of a panel's texture and projects it as a point or spot light.
 *
 * With `useGpuSampling` the source texture is bound to the light as a projection texture and the
 * color is left to the GPU; otherwise the average color is read back on the CPU each frame and
 * smoothed over time.
 */
class ProjectionLightSystem : SystemBase() {

  private class State {
    var light: SceneLight? = null
    /**
     * Starts at white, so the CPU path fades from white toward the first sampled color instead of
     * jumping to it.
     */
    var currentColor: Vector3 = Vector3(1f, 1f, 1f)
    var texture: SceneTexture? = null
    var textureResolved: Boolean = false
    var frameCount: Int = 0
    var gpuBound: Boolean = false
  }

  private val states_ = HashMap<Entity, State>()

  /**
   * Set at construction, so if the first execute comes more than 0.5 s later, that frame is
   * skipped by the hitch check.
   */
  private var lastFrameTimeNs: Long = System.nanoTime()

  /**
   * One scratch buffer shared by all entities; it is read right after each readAverageColor call,
   * before the next entity overwrites it.
   */
  private val colorBuffer = FloatArray(3)

  override fun execute() {
    val currentTimeNs = System.nanoTime()
    val deltaTime = (currentTimeNs - lastFrameTimeNs) / 1_000_000_000.0f
    lastFrameTimeNs = currentTimeNs
    if (deltaTime > 0.5f || deltaTime <= 0.0f) {
      // skip frames after a hitch or with a non-positive delta
      return
    }

    Query.where { has(ProjectionLight.id, Transform.id) }.eval().forEach { entity ->
      val projLight = entity.getComponent<ProjectionLight>()
      val transform = entity.getComponent<Transform>()
      try {
        processEntity(entity, projLight, transform, deltaTime)
      } finally {
        // Recycled in finally so the components are returned even if processEntity throws.
        projLight.recycle()
        transform.recycle()
      }
    }
  }

  private fun processEntity(entity: Entity, projLight: ProjectionLight, transform: Transform, deltaTime: Float) {
    // The state is created before the enabled check, so disabled entities also keep an entry until
    // delete removes it.
    val state = states_.getOrPut(entity) { State() }

    // Only the light is dropped; the resolved texture stays, so re-enabling skips the lookup.
    if (!projLight.enabled) {
      state.light?.destroy()
      state.light = null
      return
    }

    // Resolve source texture once (source panel or self).
    if (!state.textureResolved) {
      val panelEntity = if (projLight.sourcePanel == Entity.nullEntity()) entity else projLight.sourcePanel
      val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
      val future = sceneObjectSystem.getSceneObject(panelEntity)
      // If the scene object is still pending, textureResolved stays false and the lookup is
      // retried next frame.
      if (future != null && future.isDone) {
        val sceneObj = future.get()
        if (sceneObj is PanelSceneObject) {
          state.texture = sceneObj.texture()
        } else {
          Log.e(TAG, "Entity ${entity.id}: sceneObj is not PanelSceneObject: ${sceneObj?.javaClass?.name}")
        }
        // Marked resolved even when the object is not a panel, which leaves texture null, so the
        // return below then fires on every later frame.
        state.textureResolved = true
      }
    }
    val texture = state.texture ?: return

    if (projLight.useGpuSampling) {
      // GPU-sampling path: hand the source texture to the light and let the shader
      // do the color sampling. No CPU work per frame.
      val position = transform.transform.t
      val existingLight = state.light
      // A stored light that reports invalid is replaced by a new one instead of being updated.
      if (existingLight != null && existingLight.isValid()) {
        // Refresh per-frame runtime properties.
        existingLight.update(
            position = position,
            range = projLight.range,
            color = Vector3(1f, 1f, 1f),
            intensity = projLight.intensity,
            type = if (projLight.lightType == LightType.SPOT) SceneLightType.Spot else SceneLightType.Point,
        )
      } else {
        state.light = if (projLight.lightType == LightType.SPOT) {
          SceneLight.createSpotLight(
              position,
              direction = Vector3(0f, -1f, 0f),
              range = projLight.range,
              color = Vector3(1f, 1f, 1f),
              intensity = projLight.intensity,
          )
        } else {
          SceneLight.createPointLight(
              position = position,
              range = projLight.range,
              color = Vector3(1f, 1f, 1f),
              intensity = projLight.intensity,
          )
        }
        // A fresh light has no texture bound yet, so the block below must bind it again.
        state.gpuBound = false
      }

      if (!state.gpuBound) {
        // Retried on every frame until setProjectionTexture reports true.
        state.gpuBound = state.light?.setProjectionTexture(texture) == true
      }
      return
    }

    // CPU-readback path.
    if (state.gpuBound) {
      // Switching from the GPU path to CPU readback unbinds the texture so the light uses the
      // computed color.
      state.light?.setProjectionTexture(null)
      state.gpuBound = false
    }

    // Halton(2,3) low-discrepancy jitter for the sample position.
    val jitterU: Float
    val jitterV: Float
    if (projLight.jitterEnabled) {
      // The count is incremented before the modulo, so indices run 1..63 and then 0; halton(0, b)
      // is 0, giving a (0, 0) jitter once per cycle.
      state.frameCount++
      val seqIdx = state.frameCount % 64
      jitterU = halton(seqIdx, 2)
      jitterV = halton(seqIdx, 3)
    } else {
      jitterU = 0.5f
      jitterV = 0.5f
    }

    val success = texture.readAverageColor(
        colorBuffer,
        sampleMipLevel = projLight.sampleMipLevel,
        jitterX = jitterU,
        jitterY = jitterV,
    )
    if (success) {
      // Scaling time by 60 makes smoothing independent of frame rate: with smoothingSpeed 0.1, one
      // 1/30 s frame gives t = 1 - e^-0.2 ≈ 0.181, the same as two 1/60 s frames, 1 - (e^-0.1)^2.
      val t = 1.0f - exp((-projLight.smoothingSpeed * deltaTime * 60f).toDouble()).toFloat()
      state.currentColor = Vector3(
          state.currentColor.x + (colorBuffer[0] - state.currentColor.x) * t,
          state.currentColor.y + (colorBuffer[1] - state.currentColor.y) * t,
          state.currentColor.z + (colorBuffer[2] - state.currentColor.z) * t,
      )
    }

    val position = transform.transform.t
    val existingLight = state.light
    if (existingLight != null && existingLight.isValid()) {
      existingLight.update(
          position = position,
          range = projLight.range,
          color = state.currentColor,
          intensity = projLight.intensity,
          type = if (projLight.lightType == LightType.SPOT) SceneLightType.Spot else SceneLightType.Point,
      )
    } else {
      state.light = if (projLight.lightType == LightType.SPOT) {
        SceneLight.createSpotLight(
            position,
            direction = Vector3(0f, -1f, 0f),
            range = projLight.range,
            color = state.currentColor,
            intensity = projLight.intensity,
        )
      } else {
        SceneLight.createPointLight(
            position = position,
            range = projLight.range,
            color = state.currentColor,
            intensity = projLight.intensity,
        )
      }
    }
  }

  override fun delete(entity: Entity) {
    // Removes the state and destroys its light, if one exists.
    states_.remove(entity)?.light?.destroy()
  }

  override fun destroy() {
    states_.values.forEach { it.light?.destroy() }
    states_.clear()
    super.destroy()
  }

  override fun getDependencies(): SystemDependencies =
      SystemDependencies(mustRunBefore = mutableSetOf(SystemDependencyConfig(LightSystem::class)))

  companion object {
    private const val TAG = "ProjectionLight"

    /** Halton low-discrepancy sequence in the unit interval. base=2 -> first dim, base=3 -> second. */
    private fun halton(index: Int, base: Int): Float {
      var result = 0f
      var f = 1.0f / base
      var i = index
      while (i > 0) {
        result += f * (i % base)
        i /= base
        f /= base
      }
      return result
    }
  }
}
