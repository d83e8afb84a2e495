package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.runtime.SceneObject
import kotlin.math.atan2

/**
 * Lets controllers grab and move entities that have an enabled [Grabbable].
 *
 * Pressing a trigger or squeeze on a grabbable's scene object starts a grab: the object keeps its
 * distance along the controller's ray and its offset from the hit point, its height stays within
 * [Grabbable.minHeight] and [Grabbable.maxHeight], and it turns to face the viewer ([GrabbableType.FACE]
 * turns fully, [GrabbableType.PIVOT_Y] only around Y). Releasing the buttons ends the grab.
 * [Grabbable.isGrabbed] is true while the entity is held.
 */
class GrabbableSystem : SystemBase() {
  private val listenedEntities = HashMap<Entity, SceneObject>()
  private val grabs = HashMap<Entity, GrabInfo>()

  override fun execute() {
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
    for (entity in Query.where { has(Grabbable.id, Transform.id) }.eval()) {
      if (listenedEntities.containsKey(entity)) {
        continue
      }
      val sceneObject = sceneObjectSystem.getSceneObject(entity)?.getNow(null) ?: continue
      sceneObject.addInputListener(GrabListener(entity))
      listenedEntities[entity] = sceneObject
    }

    val released = mutableListOf<Entity>()
    for ((controller, info) in grabs) {
      val buttons = controller.tryGetComponent<Controller>()?.buttonState ?: 0
      if (buttons and GRAB_BUTTONS == 0 || !info.grabbedEntity.hasComponent<Grabbable>()) {
        released.add(controller)
      } else {
        moveGrabbed(controller, info)
      }
    }
    for (controller in released) {
      val info = grabs.remove(controller) ?: continue
      setGrabbed(info.grabbedEntity, false)
    }
  }

  override fun delete(entity: Entity) {
    listenedEntities.remove(entity)
    grabs.entries.removeAll { it.key == entity || it.value.grabbedEntity == entity }
  }

  private fun moveGrabbed(controller: Entity, info: GrabInfo) {
    val entity = info.grabbedEntity
    val grabbable = entity.getComponent<Grabbable>()
    val controllerPose = getAbsoluteTransform(controller)
    val turn = Quaternion.fromAxisAngle(Vector3.up, facingOf(controllerPose) - info.grabbedFacing)
    val hitPoint = controllerPose.t + controllerPose.forward() * info.grabbedDistance
    val position = hitPoint - turn * info.grabbedLocalOffset
    position.y = position.y.coerceIn(grabbable.minHeight, grabbable.maxHeight)

    val toObject = position - getScene().getViewerPose().t
    val rotation =
        when (grabbable.type) {
          GrabbableType.FACE -> Quaternion.lookRotation(toObject)
          GrabbableType.PIVOT_Y -> Quaternion.lookRotationAroundY(toObject)
        }
    var pose = Pose(position, rotation)
    entity.tryGetComponent<TransformParent>()?.let {
      pose = getAbsoluteTransform(it.entity).inverse() * pose
    }
    entity.setComponent(Transform(pose))
  }

  private fun setGrabbed(entity: Entity, grabbed: Boolean) {
    val grabbable = entity.tryGetComponent<Grabbable>() ?: return
    grabbable.isGrabbed = grabbed
    entity.setComponent(grabbable)
  }

  private inner class GrabListener(val entity: Entity) : InputListener {
    override fun onInput(
        receiver: SceneObject,
        hitInfo: HitInfo,
        sourceOfInput: Entity,
        changed: Int,
        buttonState: Int,
        downTime: Long,
    ): Boolean {
      val pressed = changed and buttonState and GRAB_BUTTONS
      if (pressed == 0 || grabs.containsKey(sourceOfInput)) {
        return false
      }
      val grabbable = entity.tryGetComponent<Grabbable>() ?: return false
      if (!grabbable.enabled) {
        return false
      }
      val controllerPose = getAbsoluteTransform(sourceOfInput)
      val objectPose = getAbsoluteTransform(entity)
      // A second controller takes the entity over, so one controller moves it and its release ends
      // the grab.
      grabs.values.removeAll { it.grabbedEntity == entity }
      grabs[sourceOfInput] =
          GrabInfo(entity, hitInfo.distance, hitInfo.point - objectPose.t, facingOf(controllerPose))
      setGrabbed(entity, true)
      return true
    }
  }

  private fun facingOf(pose: Pose): Float {
    val forward = pose.forward()
    return Math.toDegrees(atan2(forward.x, forward.z).toDouble()).toFloat()
  }

  companion object {
    private val GRAB_BUTTONS =
        ButtonBits.buttonTriggerL or
            ButtonBits.buttonTriggerR or
            ButtonBits.buttonSqueezeL or
            ButtonBits.buttonSqueezeR
  }
}
