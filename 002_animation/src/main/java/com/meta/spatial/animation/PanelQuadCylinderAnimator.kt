/*
 * Animates a panel between flat quad and cylinder shapes by changing its cylinder radius over
 * time, one step per call to animate, using the data-model time elapsed since
 * localState.startTimeInMs. animate reads the entity's panel scene object and dispatches on its
 * current shape. A quad is first reshaped into a cylinder with a very large radius and then
 * continues as a cylinder-to-cylinder animation; a cylinder goes through the START, PLAYING and
 * COMPLETED statuses. Every radius change rebuilds the mesh and any cylinder layer, and shifts the
 * entity's Transform along its forward axis by the same amount. Grabbable is turned off while the
 * animation plays and set back to isGrabbableEnabled when it ends.
 */
package com.meta.spatial.animation

import android.util.Log
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.GetComponentException
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PanelShapeType
import com.meta.spatial.runtime.SceneCylinderLayer
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.panel.shapeType
import com.meta.spatial.toolkit.Grabbable
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import kotlin.math.PI

/**
 * Factor that turns a cylinder radius into one large enough that a panel of the same width is
 * almost flat; it is the quad-side radius for both directions. For example, a target radius of 2
 * starts a quad-to-cylinder animation at 200.
 */
@SpatialSDKExperimentalAPI
val QUAD_PANEL_RADIUS_MULTIPLIER = 100

@SpatialSDKExperimentalAPI
object PanelQuadCylinderAnimator {
  /**
   * Entry point, meant to be called repeatedly with the same localState until its status is
   * COMPLETED; a panel that is neither quad nor cylinder is left untouched and its status does not
   * change.
   */
  fun animate(ent: Entity, localState: PanelQuadCylinderLocalState, systemManager: SystemManager) {
    val sceneObjectSystem: SceneObjectSystem = systemManager.findSystem()
    val so = sceneObjectSystem.getSceneObject(ent)?.getNow(null) as PanelSceneObject?

    if (so == null) {
      localState.status = PanelQuadCylinderAnimationStatus.COMPLETED
      return
    }

    if (isQuadPanel(so)) {
      animateQuadPanel(ent, so, localState)
    } else if (isCylinderPanel(so)) {
      animateCylinderPanel(ent, so, localState)
    }
  }

  /**
   * Handles only the first step for a quad panel: it bends the panel into a cylinder and hands the
   * rest of the animation to the cylinder path.
   */
  fun animateQuadPanel(
      ent: Entity,
      panel: PanelSceneObject,
      localState: PanelQuadCylinderLocalState,
  ) {
    // quad type animation can be only quad-to-cylinder
    if (localState.type != PanelQuadCylinderAnimationType.QUAD_TO_CYLINDER) {
      Log.w(
          "PanelQuadCylinderAnimator",
          "Invalid animation type for quad panel. The only possible animation type for a quad panel is quad-to-cylinder animation.",
      )
      localState.status = PanelQuadCylinderAnimationStatus.COMPLETED
      adjustGrabbable(ent, localState.isGrabbableEnabled)
      return
    }

    // For example, targetRadius 2 gives an initialRadius of 200.
    val initialRadius = (QUAD_PANEL_RADIUS_MULTIPLIER * localState.targetRadius).toFloat()
    val expiredTimeInMs = DataModel.getLocalDataModelTime() - localState.startTimeInMs
    // A quad panel in any status other than START was not bent by this method, so there is nothing
    // to resume and the animation ends.
    if (localState.status != PanelQuadCylinderAnimationStatus.START) {
      localState.status = PanelQuadCylinderAnimationStatus.COMPLETED
      adjustGrabbable(ent, localState.isGrabbableEnabled)
      return
    }

    // If the whole duration has already passed on this first call, the panel goes straight to the
    // target radius.
    val currentRadius =
        if (expiredTimeInMs > localState.durationInMs) localState.targetRadius
        else getCurrentRadius(
            initialRadius,
            localState.targetRadius,
            expiredTimeInMs,
            localState.durationInMs,
        )

    // Unlike the other paths, a missing shape config here throws instead of logging.
    val shapeConfig =
        panel.panelShapeConfig
            ?: throw IllegalStateException(
                "Panel has no shape config, cannot animate quad to cylinder"
            )

    shapeConfig.panelShapeType = PanelShapeType.CYLINDER
    // The reshape uses the near-flat initialRadius; the following update then bends the panel to
    // the interpolated radius.
    shapeConfig.radiusForCylinderOrSphere = initialRadius
    panel.reshape(shapeConfig)
    updateCylinderPanelRadius(panel, currentRadius)

    // change the state. in the next round we will continue with a cylinder animation
    localState.type = PanelQuadCylinderAnimationType.CYLINDER_TO_CYLINDER
    localState.status = PanelQuadCylinderAnimationStatus.PLAYING
    localState.initialRadius = initialRadius
    // A quad has no earlier radius to subtract, so the whole current radius is the shift;
    // changeToQuadPanel later reverses the total with -localRadius.
    adjustTransform(ent, currentRadius)
    adjustGrabbable(ent, false)
  }

  /**
   * Reached when the panel is currently a cylinder. A QUAD_TO_CYLINDER request on a panel that is
   * already a cylinder ends at once, without touching Grabbable.
   */
  fun animateCylinderPanel(
      ent: Entity,
      panel: PanelSceneObject,
      localState: PanelQuadCylinderLocalState,
  ) {
    when (localState.type) {
      PanelQuadCylinderAnimationType.QUAD_TO_CYLINDER -> {
        localState.status = PanelQuadCylinderAnimationStatus.COMPLETED
      }
      PanelQuadCylinderAnimationType.CYLINDER_TO_CYLINDER -> {
        animateCylinderToCylinderPanel(ent, panel, localState)
      }
      PanelQuadCylinderAnimationType.CYLINDER_TO_QUAD -> {
        animateCylinderToQuadPanel(ent, panel, localState)
      }
    }
  }

  fun animateCylinderToCylinderPanel(
      entity: Entity,
      panel: PanelSceneObject,
      localState: PanelQuadCylinderLocalState,
  ) {
    val expiredTimeInMs = DataModel.getLocalDataModelTime() - localState.startTimeInMs
    // The time check runs before the status check. Once the duration has passed, the panel is set
    // to targetRadius and the animation ends.
    if (expiredTimeInMs > localState.durationInMs) {
      // Each earlier step shifted the Transform by the radius change it made, so shifting by the
      // remaining gap makes the total shift equal the full change from the start radius to
      // targetRadius.
      adjustTransform(entity, localState.targetRadius - getLocalRadius(panel))
      updateCylinderPanelRadius(panel, localState.targetRadius)
      localState.status = PanelQuadCylinderAnimationStatus.COMPLETED
      adjustGrabbable(entity, localState.isGrabbableEnabled)
      return
    }

    when (localState.status) {
      PanelQuadCylinderAnimationStatus.START -> {
        // initialize state. in the next round we will continue playing (animate)
        localState.status = PanelQuadCylinderAnimationStatus.PLAYING
        // The start radius is read from the panel so the interpolation begins at its actual shape.
        // This step changes no geometry; the first visible change comes on the next call.
        localState.initialRadius = getLocalRadius(panel)
        adjustGrabbable(entity, false)
      }
      PanelQuadCylinderAnimationStatus.PLAYING -> {
        animatePanel(entity, panel, localState, expiredTimeInMs)
      }
      PanelQuadCylinderAnimationStatus.COMPLETED -> {}
    }
  }

  /**
   * Runs the reverse of quad-to-cylinder: the radius grows toward the near-flat value, and once
   * the duration has passed the panel is swapped to a quad.
   */
  fun animateCylinderToQuadPanel(
      entity: Entity,
      panel: PanelSceneObject,
      localState: PanelQuadCylinderLocalState,
  ) {
    val expiredTimeInMs = DataModel.getLocalDataModelTime() - localState.startTimeInMs
    if (expiredTimeInMs > localState.durationInMs) {
      // If changeToQuadPanel cannot find a shape config it only logs, yet the animation is still
      // marked COMPLETED.
      changeToQuadPanel(entity, panel, localState)
      localState.status = PanelQuadCylinderAnimationStatus.COMPLETED
      adjustGrabbable(entity, localState.isGrabbableEnabled)
      return
    }

    when (localState.status) {
      PanelQuadCylinderAnimationStatus.START -> {
        val shapeConfig = panel.panelShapeConfig
        if (shapeConfig == null) {
          Log.e(
              "PanelQuadCylinderAnimator",
              "Panel has no shape config, cannot animate cylinder to quad",
          )
          localState.status = PanelQuadCylinderAnimationStatus.COMPLETED
          adjustGrabbable(entity, localState.isGrabbableEnabled)
          return
        }

        localState.status = PanelQuadCylinderAnimationStatus.PLAYING
        localState.initialRadius = shapeConfig.radiusForCylinderOrSphere
        // targetRadius is overwritten with the near-flat radius. For example, a current radius of
        // 2 gives 200, and the interpolation runs from 2 to 200.
        localState.targetRadius =
            (QUAD_PANEL_RADIUS_MULTIPLIER * shapeConfig.radiusForCylinderOrSphere).toFloat()
        adjustGrabbable(entity, false)
      }
      PanelQuadCylinderAnimationStatus.PLAYING -> {
        animatePanel(entity, panel, localState, expiredTimeInMs)
      }
      PanelQuadCylinderAnimationStatus.COMPLETED -> {}
    }
  }

  /**
   * Applies one interpolation step and moves the entity by the same radius change, so the total
   * Transform shift stays equal to the total radius change.
   */
  private fun animatePanel(
      entity: Entity,
      panel: PanelSceneObject,
      localState: PanelQuadCylinderLocalState,
      expiredTimeInMs: Long,
  ) {
    val currentRadius =
        getCurrentRadius(
            localState.initialRadius,
            localState.targetRadius,
            expiredTimeInMs,
            localState.durationInMs,
        )
    val localRadius = getLocalRadius(panel)
    // For example, a local radius of 2.0 and a current radius of 2.5 give dr 0.5; the entity then
    // moves 0.5 against its forward direction.
    val dr = currentRadius - localRadius
    updateCylinderPanelRadius(panel, currentRadius)
    adjustTransform(entity, dr)
  }

  private fun isQuadPanel(panel: PanelSceneObject): Boolean = panel.shapeType == PanelShapeType.QUAD

  private fun isCylinderPanel(panel: PanelSceneObject): Boolean =
      panel.shapeType == PanelShapeType.CYLINDER

  /**
   * Returns 0 when there is no shape config, in which case callers treat the whole new radius as
   * the change.
   */
  private fun getLocalRadius(panel: PanelSceneObject): Float {
    val shapeConfig = panel.panelShapeConfig
    if (shapeConfig == null) {
      Log.e("PanelQuadCylinderAnimator", "Panel has no shape config, cannot get local radius")
      return 0f
    }
    return shapeConfig.radiusForCylinderOrSphere
  }

  /**
   * Interpolates the curvature 1/r linearly in time rather than the radius. Callers reach this
   * only when expiredTimeInMs is not greater than durationInMs, so the time fraction is at most 1.
   */
  private fun getCurrentRadius(
      initialRadius: Float,
      targetRadius: Float,
      expiredTimeInMs: Long,
      durationInMs: Long,
  ): Float {
    // arc = r * teta
    // so teta = arc / r
    // since the arc of the cylinder should not change, the difference in teta can be calculated as
    // 1 / r
    val initialAngle = 1.0f / initialRadius
    val targetAngle = 1.0f / targetRadius
    // For example, from 200 to 2 at half the duration: 0.005 + 0.5 × (0.5 − 0.005) = 0.2525, so
    // the radius is about 3.96. Most of the radius drop therefore happens early.
    val currentAngle =
        initialAngle + (expiredTimeInMs.toFloat() / durationInMs) * (targetAngle - initialAngle)
    val currentRadius = 1.0f / currentAngle
    return currentRadius
  }

  private fun updateCylinderPanelRadius(panel: PanelSceneObject, radius: Float) {
    val config = panel.panelShapeConfig
    if (config == null) {
      Log.e(
          "PanelQuadCylinderAnimator",
          "Panel has no shape config, cannot update cylinder panel radius",
      )
      return
    }
    config.radiusForCylinderOrSphere = radius
    // width / radius is the angle the panel spans, so the arc length stays equal to width at any
    // radius. Example: width 1 and radius 2 give 0.5 rad. The mesh takes it as a fraction of the
    // circle.
    panel.updateSceneMesh { material: SceneMaterial ->
      SceneMesh.cylinderSurface(
          radius, config.height, config.width / radius / (2f * PI.toFloat()), material)
    }

    // Only a SceneCylinderLayer is updated. Its arguments are the radius, the central angle
    // width/radius, and the aspect ratio width/height; for example, width 1 and height 0.5 give an
    // aspect ratio of 2.
    val layer = panel.layer
    (layer as? SceneCylinderLayer)?.updateLayer(
        config.radiusForCylinderOrSphere,
        config.width / config.radiusForCylinderOrSphere,
        config.width / config.height,
        config.pivotOffsetWidth,
        config.pivotOffsetHeight,
        config.stereoMode.ordinal,
    )
  }

  /**
   * Does nothing for non-local entities or for entities without a Grabbable component; it never
   * adds one. Otherwise it reads the component, sets enabled, and writes it back.
   */
  private fun adjustGrabbable(ent: Entity, enabled: Boolean) {
    if (!ent.isLocal()) {
      return
    }
    val componentManager: ComponentManager = EntityContext.getComponentManager()!!
    val typeID = componentManager.typeID(Grabbable::class)

    if (ent.dataModel.hasKey(ent.id, typeID)) {
      val grabbable =
          try {
            // Reads the component into an object borrowed from the pool. The RuntimeException
            // thrown from the GetComponentException handler is not caught by the general Exception
            // handler below it.
            val metadata = ent.dataModel.getOrCreatePool(Grabbable::class).borrow(ent.id)
            ent.readIntoComponent(metadata) as Grabbable
          } catch (e: GetComponentException) {
            val baseMessage =
                "Failed to get component ${Grabbable::class.java.name} for entity $ent"
            val attributeId = e.attributeId
            val message =
                if (attributeId == null) {
                  "$baseMessage: ${e.message ?: "Unknown error"}"
                } else {
                  // Tries to look up a readable attribute name through the component's Companion
                  // metadata; if that lookup fails, the message falls back to the numeric
                  // attribute ID.
                  val attributeName =
                      try {
                        val companionField = Grabbable::class.java.getDeclaredField("Companion")
                        val companion = companionField.get(null) as? ComponentCompanion
                        companion?.attributeMetaData()?.get(attributeId)?.second
                      } catch (e: Exception) {
                        null
                      }
                  val attributeInfo =
                      if (attributeName != null) "Attribute: \"$attributeName\""
                      else "Attribute ID: ${e.attributeId}"
                  val detailedError =
                      "Error retrieving attribute: [$attributeInfo] from component: [${Grabbable::class.java.name}]"
                  "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
                }
            throw RuntimeException(message, e)
          } catch (e: Exception) {
            throw RuntimeException(
                "Failed to get component ${Grabbable::class.java} for entity $ent",
                e,
            )
          }
      grabbable.enabled = enabled
      ent.setComponent(grabbable)
      // recycle is called only after setComponent has written the values, so grabbable must not be
      // used after this line.
      grabbable.recycle()
    }
  }

  /**
   * Moves a local entity by -dr along its forward axis and keeps its rotation; non-local entities
   * are left unchanged. Component-read failures are rethrown in the same way as in
   * adjustGrabbable.
   */
  private fun adjustTransform(entity: Entity, dr: Float) {
    if (entity.isLocal()) {
      val transform =
          try {
            val metadata = entity.dataModel.getOrCreatePool(Transform::class).borrow(entity.id)
            entity.readIntoComponent(metadata) as Transform
          } catch (e: GetComponentException) {
            val baseMessage =
                "Failed to get component ${Transform::class.java.name} for entity $entity"
            val attributeId = e.attributeId
            val message =
                if (attributeId == null) {
                  "$baseMessage: ${e.message ?: "Unknown error"}"
                } else {
                  val attributeName =
                      try {
                        val companionField = Transform::class.java.getDeclaredField("Companion")
                        val companion = companionField.get(null) as? ComponentCompanion
                        companion?.attributeMetaData()?.get(attributeId)?.second
                      } catch (e: Exception) {
                        null
                      }
                  val attributeInfo =
                      if (attributeName != null) "Attribute: \"$attributeName\""
                      else "Attribute ID: ${e.attributeId}"
                  val detailedError =
                      "Error retrieving attribute: [$attributeInfo] from component: [${Transform::class.java.name}]"
                  "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
                }
            throw RuntimeException(message, e)
          } catch (e: Exception) {
            throw RuntimeException(
                "Failed to get component ${Transform::class.java} for entity $entity",
                e,
            )
          }

      // shift the transform along the forward axis to follow the new cylinder origin
      val pose = transform.transform
      val forward = pose.forward()
      // For example, forward (0, 0, -1) and dr 0.5 give a translation of (0, 0, 0.5).
      val translation = Vector3(-dr * forward.x, -dr * forward.y, -dr * forward.z)
      val originalTranslate = pose.t
      val updatedTranslate = Vector3(translation.x + originalTranslate.x, translation.y + originalTranslate.y, translation.z + originalTranslate.z)
      transform.transform =
          Pose(updatedTranslate, pose.q)

      entity.setComponent(transform)
      transform.recycle()
    }
  }

  private fun changeToQuadPanel(
      entity: Entity,
      panel: PanelSceneObject,
      localState: PanelQuadCylinderLocalState,
  ) {
    // The radius is read before it is overwritten with targetRadius below, because the Transform
    // shift needs the cylinder's last radius.
    val localRadius = getLocalRadius(panel)

    val shapeConfig = panel.panelShapeConfig
    if (shapeConfig == null) {
      Log.e("PanelQuadCylinderAnimator", "Panel has no shape config, cannot change to quad panel")
      return
    }
    // first remove the layer config, then change the shape
    shapeConfig.layerConfig = null

    // now change to quad panel
    shapeConfig.panelShapeType = PanelShapeType.QUAD
    // The quad is left holding the near-flat radius, the same value a later quad-to-cylinder
    // animation would compute as its initialRadius.
    shapeConfig.radiusForCylinderOrSphere = localState.targetRadius
    panel.reshape(shapeConfig)
    // Reverses the full-radius forward shift that animateQuadPanel and the later steps built up,
    // so the quad returns to its position before the cylinder animation.
    adjustTransform(entity, -localRadius)
  }
}
