package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.SceneLight
import com.meta.spatial.runtime.SceneLightType

/**
 * Manages scene lighting (point and spot) for entities with a Light component.
 */
class LightSystem : SystemBase() {

  // Tracked scene light with its last pushed pose, direction and enabled state.
  private data class TrackedLight(
      val sceneLight: SceneLight,
      var lastPose: Pose,
      var lastDirection: Vector3,
      var enabled: Boolean,
  )

  // Maps entities to their tracked scene lights.
  private val tracked_ = HashMap<Entity, TrackedLight>()
  // Avoid reprocessing entities more than once per frame.
  private val processedEntities_ = HashSet<Entity>()

  override fun execute() {
    /**
     * The set is shared by all four passes, so an entity changed in several ways is handled once
     * per frame, by the first pass that sees it. A Light change, which reconciles fully, therefore
     * wins over a transform-only update.
     */
    processedEntities_.clear()
    // Light data changes create the light or update it immediately.
    for (entity in
        Query.where { changed(Light.id) and has(Transform.id) }.eval()) {
      if (processedEntities_.add(entity)) {
        reconcile(entity)
      }
    }

    // Visibility toggles should enable or disable the light without recreation.
    for (entity in
        Query.where { changed(Visible.id) and has(Light.id, Transform.id) }
            .eval()) {
      // An entity without a tracked light is created here too, so a visibility change can also
      // bring a light into being.
      if (processedEntities_.add(entity)) {
        reconcile(entity)
      }
    }

    // Transform-only changes should update pose without recreating light data.
    for (entity in
        Query.where { changed(Transform.id) and has(Light.id) }.eval()) {
      if (processedEntities_.add(entity)) {
        // Transform changes never create lights. An untracked entity waits for a Light or Visible
        // change.
        val existing = tracked_[entity] ?: continue
        val light = entity.getComponent<Light>()
        // Inactive lights keep their old pose. When the light becomes active again, reconcile
        // pushes the current pose through applyLight.
        if (isActive(entity, light)) {
          applyLight(existing, entity, light)
        }
        light.recycle()
      }
    }

    // Update the remaining tracked lights whose world pose or direction changed.
    for (entry in tracked_.entries) {
      val entity = entry.key
      if (processedEntities_.contains(entity)) {
        continue
      }
      // An entity that lost its Light component stays tracked but is not updated; only delete
      // removes it.
      if (entity.hasComponent<Light>()) {
        val light = entity.getComponent<Light>()
        if (isActive(entity, light)) {
          maybeUpdateWorldPose(entry.value, entity, light)
        }
        light.recycle()
      }
    }
  }

  // Create the light, or sync its enabled state and params with the component.
  private fun reconcile(entity: Entity) {
    val light = entity.getComponent<Light>()
    val active = isActive(entity, light)

    val existing = tracked_[entity]
    if (existing == null) {
      createLight(entity, light, active)
      // Every getComponent in this method is matched by a recycle, including on this early return.
      light.recycle()
      return
    }

    if (active) {
      if (!existing.enabled) {
        existing.sceneLight.setEnabled(true)
        existing.enabled = true
      }
      applyLight(existing, entity, light)
    } else if (existing.enabled) {
      existing.sceneLight.setEnabled(false)
      existing.enabled = false
    }
    light.recycle()
  }

  // Lights are active only when enabled and visible.
  private fun isActive(entity: Entity, light: Light): Boolean {
    return light.enabled && isVisible(entity)
  }

  // Visible defaults to true when the component is missing.
  private fun isVisible(entity: Entity): Boolean {
    val visible = entity.tryGetComponent<Visible>()
    val result = visible?.isVisible ?: true
    visible?.recycle()
    return result
  }

  // Create a spot or point scene light at the entity's world pose.
  private fun createLight(entity: Entity, light: Light, active: Boolean) {
    val worldPose = getAbsoluteTransform(entity)
    val worldDir = worldPose.q * light.direction
    val sceneLight =
        if (light.type == LightType.SPOT) {
          SceneLight.createSpotLight(
              worldPose.t,
              worldDir,
              light.range,
              light.color,
              light.intensity,
              light.spotOuterAngle,
              light.spotInnerAngle,
              light.castsShadow,
          )
        } else {
          SceneLight.createPointLight(
              worldPose.t,
              light.range,
              light.color,
              light.intensity,
              light.castsShadow,
          )
        }

    if (sceneLight != null) {
      // A light created while disabled or hidden starts disabled, so the scene light matches the
      // tracked enabled flag.
      if (!active) {
        sceneLight.setEnabled(false)
      }
      // A null result leaves the entity untracked, and creation is retried on its next Light or
      // Visible change. Storing the creation pose keeps the final sweep from pushing it again
      // before it moves.
      tracked_[entity] = TrackedLight(sceneLight, worldPose, worldDir, active)
    }
  }

  // Push updated world pose and light params to the scene light.
  private fun applyLight(
      existing: TrackedLight,
      entity: Entity,
      light: Light,
  ) {
    val worldPose = getAbsoluteTransform(entity)
    val worldDir = worldPose.q * light.direction
    pushUpdate(existing, light, worldPose, worldDir)
  }

  // Update the scene light only if world pose or direction has changed.
  private fun maybeUpdateWorldPose(
      existing: TrackedLight,
      entity: Entity,
      light: Light,
  ) {
    val worldPose = getAbsoluteTransform(entity)
    val worldDir = worldPose.q * light.direction
    // If neither the world pose nor the world direction changed, the scene light update is
    // skipped.
    if (
        existing.lastPose == worldPose && existing.lastDirection == worldDir
    ) {
      return
    }
    pushUpdate(existing, light, worldPose, worldDir)
  }

  // Push light properties to the scene light and remember the pushed pose.
  private fun pushUpdate(
      existing: TrackedLight,
      light: Light,
      worldPose: Pose,
      worldDir: Vector3,
  ) {
    existing.sceneLight.update(
        worldPose.t,
        light.range,
        light.color,
        light.intensity,
        worldDir,
        light.spotOuterAngle,
        light.spotInnerAngle,
        if (light.type == LightType.SPOT) SceneLightType.Spot else SceneLightType.Point,
        light.castsShadow,
    )
    existing.lastPose = worldPose
    existing.lastDirection = worldDir
  }

  // Destroy the scene light tracked for the entity.
  override fun delete(entity: Entity) {
    tracked_.remove(entity)?.let { existing -> existing.sceneLight?.destroy() }
  }

  // Destroy all tracked scene lights.
  override fun destroy() {
    tracked_.values.forEach { it.sceneLight.destroy() }
    tracked_.clear()
    super.destroy()
  }
}
