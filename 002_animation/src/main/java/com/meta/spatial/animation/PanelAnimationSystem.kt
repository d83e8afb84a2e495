/*
 * Runs three kinds of panel animation every frame: a quad/cylinder radius change, scale-in and
 * scale-out. For each kind, a query finds panels whose animation component changed, and the
 * component's values are copied into a per-entity local state map owned by this system. Each
 * frame, every unfinished state is then passed to the matching animator along with the system
 * manager. Entries persist across frames, so an entity that already has an entry is not restarted
 * unless the rules below allow it. destroy clears all three maps.
 */
package com.meta.spatial.animation

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.Grabbable
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Scale

@SpatialSDKExperimentalAPI
class PanelAnimationSystem : SystemBase() {

  /**
   * An entry is kept after it reaches COMPLETED, so a later component change can be compared
   * against its startTimeInMs.
   */
  val panelQuadCylinderLocalStates =
      mutableMapOf<Entity, PanelQuadCylinderLocalState>()

  val panelScaleInLocalStates =
      mutableMapOf<Entity, PanelScaleInLocalState>()

  val panelScaleOutLocalStates =
      mutableMapOf<Entity, PanelScaleOutLocalState>()

  /**
   * The three animation kinds are handled one after another, in this fixed order, on every frame.
   */
  override fun execute() {
    animateQuadCylinderPanel()
    animateScaleInPanel()
    animateScaleOutPanel()
  }

  private fun animateQuadCylinderPanel() {
    val changedQuadCylinderPanelEntities =
        Query.where {
              has(PanelQuadCylinderAnimation.id, Panel.id)
                  .and(changed(PanelQuadCylinderAnimation.id))
            }
            .eval()

    // Start New Animation
    for (entity in changedQuadCylinderPanelEntities) {
      // A panel without Grabbable counts as false. The flag is read on every change but is stored
      // only when a new state is built.
      val isPanelGrabbable =
          if (entity.hasComponent<Grabbable>()) {
            val grabbableComponent = entity.getComponent<Grabbable>()
            val enabled = grabbableComponent.enabled
            grabbableComponent.recycle()
            enabled
          } else {
            false
          }

      if (!panelQuadCylinderLocalStates.containsKey(entity)) {
        val panelQuadCylinderAnimation = entity.getComponent<PanelQuadCylinderAnimation>()
        panelQuadCylinderLocalStates[entity] =
            PanelQuadCylinderLocalState(
                type = panelQuadCylinderAnimation.animationType,
                startTimeInMs = panelQuadCylinderAnimation.startTime,
                durationInMs = panelQuadCylinderAnimation.durationInMs,
                initialRadius = panelQuadCylinderAnimation.initialRadius,
                targetRadius = panelQuadCylinderAnimation.targetRadius,
                status = PanelQuadCylinderAnimationStatus.START,
                isGrabbableEnabled = isPanelGrabbable)

        panelQuadCylinderAnimation.recycle()
      }

      // Queued for new Animation
      else if (panelQuadCylinderLocalStates[entity]!!.status ==
          PanelQuadCylinderAnimationStatus.COMPLETED) {
        val panelQuadCylinderLocalState = panelQuadCylinderLocalStates[entity]!!
        val panelQuadCylinderAnimation = entity.getComponent<PanelQuadCylinderAnimation>()
        // A restart needs both a COMPLETED entry and a new startTime. For example, a stored 1000
        // and a component value of 2500 produce a fresh START state, while 1000 against 1000
        // leaves the entry COMPLETED. Any change that arrives while the animation is still running
        // is ignored.
        if (panelQuadCylinderAnimation.startTime != panelQuadCylinderLocalState.startTimeInMs) {
          panelQuadCylinderLocalStates[entity] =
              PanelQuadCylinderLocalState(
                  type = panelQuadCylinderAnimation.animationType,
                  startTimeInMs = panelQuadCylinderAnimation.startTime,
                  durationInMs = panelQuadCylinderAnimation.durationInMs,
                  initialRadius = panelQuadCylinderAnimation.initialRadius,
                  targetRadius = panelQuadCylinderAnimation.targetRadius,
                  status = PanelQuadCylinderAnimationStatus.START,
                  isGrabbableEnabled = isPanelGrabbable)
        }

        panelQuadCylinderAnimation.recycle()
      }
    }

    // Process Animation
    for ((entity, panelQuadCylinderLocalState) in panelQuadCylinderLocalStates) {
      // Completed entries stay in the map and are only skipped here.
      if (panelQuadCylinderLocalState.status != PanelQuadCylinderAnimationStatus.COMPLETED) {
        PanelQuadCylinderAnimator.animate(entity, panelQuadCylinderLocalState, systemManager)
      }
    }
  }

  private fun animateScaleInPanel() {
    val changedScaleInPanelEntities =
        Query.where { has(PanelScaleInAnimation.id, Panel.id).and(changed(PanelScaleInAnimation.id)) }
            .eval()

    // Start New Animation
    for (entity in changedScaleInPanelEntities) {
      // Any existing entry, even a complete one, blocks a new scale-in for that entity. This
      // system removes scale-in entries only in destroy.
      if (!panelScaleInLocalStates.containsKey(entity)) {
        val panelScaleInAnimation = entity.getComponent<PanelScaleInAnimation>()
        panelScaleInLocalStates[entity] =
            PanelScaleInLocalState(
                startTimeInMs = panelScaleInAnimation.startTime,
                durationInMs = panelScaleInAnimation.durationInMs,
                initialScale = panelScaleInAnimation.initialScale)

        panelScaleInAnimation.recycle()
      }
    }

    // Process Animation
    for ((entity, panelScaleInLocalState) in panelScaleInLocalStates) {
      if (!panelScaleInLocalState.isComplete) {
        PanelScaleInAnimator.animate(entity, panelScaleInLocalState, systemManager)
      }
    }
  }

  private fun animateScaleOutPanel() {
    val changedScaleOutPanelEntities =
        Query.where { has(PanelScaleOutAnimation.id, Panel.id).and(changed(PanelScaleOutAnimation.id)) }
            .eval()

    // Start New Animation
    for (entity in changedScaleOutPanelEntities) {
      if (!panelScaleOutLocalStates.containsKey(entity)) {
        val panelScaleOutAnimation = entity.getComponent<PanelScaleOutAnimation>()

        // Read current scale BEFORE the Animator overwrites it
        val scaleComponent = entity.tryGetComponent<Scale>()
        // If there is no Scale component, the animation starts from unit scale.
        val initialScale = scaleComponent?.scale ?: Vector3(1f)

        panelScaleOutLocalStates[entity] =
            PanelScaleOutLocalState(
                startTimeInMs = panelScaleOutAnimation.startTime,
                durationInMs = panelScaleOutAnimation.durationInMs,
                initialScale = initialScale)

        scaleComponent?.recycle()
        panelScaleOutAnimation.recycle()
      }
    }

    // Process Animation
    for ((entity, panelScaleOutLocalState) in panelScaleOutLocalStates) {
      // There is no completion check here. The sweep below removes a state once it is complete, so
      // each state gets its last animate call in the frame it finishes.
      PanelScaleOutAnimator.animate(entity, panelScaleOutLocalState, systemManager)
    }

    // Remove completed animations and destroy their local entities
    val iterator = panelScaleOutLocalStates.entries.iterator()
    while (iterator.hasNext()) {
      val (entity, panelScaleOutLocalState) = iterator.next()
      if (panelScaleOutLocalState.isComplete) {
        iterator.remove()
        // Only local entities are destroyed. For any other entity, the system just drops its
        // state.
        if (entity.isLocal()) {
          entity.destroy()
        }
      }
    }
  }

  /**
   * Only the cached states are cleared. The entities themselves are left untouched.
   */
  override fun destroy() {
    panelQuadCylinderLocalStates.clear()
    panelScaleInLocalStates.clear()
    panelScaleOutLocalStates.clear()
    super.destroy()
  }
}
