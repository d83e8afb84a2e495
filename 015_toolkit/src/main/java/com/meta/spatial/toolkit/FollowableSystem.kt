/*
 * Each frame, this system moves every active entity that has Followable and Transform toward a
 * pose defined relative to its Followable target. execute measures the elapsed time from lastTime,
 * skips followables that are inactive or whose target is null or has no Transform, and passes the
 * rest to updatePosition. That method builds a facing rotation and an offset position from the
 * target's absolute pose, then blends toward them with a frame-rate-independent factor. It writes
 * the result back as a Transform, converted to parent-local space when the entity has a
 * TransformParent.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import kotlin.math.pow

class FollowableSystem : SystemBase() {
  private var lastTime: Long = System.currentTimeMillis()

  override fun execute() {
    val currentTime = System.currentTimeMillis()
    // Elapsed seconds are capped at 0.1, so after a 2-second stall the follower takes one
    // 0.1-second step instead of jumping.
    val dt = minOf((currentTime - lastTime) / 1000f, 0.1f)

    val followables = Query.where { has(Followable.id, Transform.id) }
    for (entity in followables.eval()) {
      val followable = entity.getComponent<Followable>()
      if (!followable.active) {
        followable.recycle()
        continue
      } else if (followable.target == Entity.nullEntity()) {
        followable.recycle()
        continue
      } else if (
          !followable.target.dataModel.hasKey(
              followable.target.id,
              EntityContext.getComponentManager.invoke()!!.typeID(Transform::class),
          )
      ) {
        followable.recycle()
        continue
      }
      updatePosition(entity, followable, dt)
    }
    lastTime = currentTime
  }

  private fun updatePosition(followable: Entity, followableComp: Followable, dt: Float) {
    var pose = getAbsoluteTransform(followable)
    val targetPose = getAbsoluteTransform(followableComp.target)

    val desiredDir = (targetPose.t - pose.t).normalize()
    val desiredRot =
        when (followableComp.type) {
          FollowableType.FACE -> Quaternion.lookRotation(desiredDir)
          FollowableType.PIVOT_Y -> Quaternion.lookRotationAroundY(desiredDir)
        } * followableComp.offset.q.normalize()

    val offset = clampYAngle(
        targetPose.q * followableComp.offset.t,
        followableComp.minAngle,
        followableComp.maxAngle,
    )

    val targetPos = targetPose.t + offset

    // Only move once outside the tolerance, stopping at its edge
    val posDiff = pose.t.distanceTo(targetPos)
    val desiredPosition =
        if (posDiff > followableComp.tolerance) {
          // This equals targetPos + (pose.t - targetPos) * (tolerance / posDiff), so with a
          // distance of 2 and a tolerance of 0.5 the point lies 0.5 from targetPos, on the side
          // facing the current position.
          targetPos + (-(targetPos - pose.t)) * (followableComp.tolerance / posDiff)
        } else {
          pose.t
        }
    // Multiplying by speed scales the blend, and it can push the factor above 1.
    pose =
        pose.lerp(
            Pose(desiredPosition, desiredRot),
            smoothOver(dt, 0.15f) * followableComp.speed,
        )

    // Convert the world pose into the parent's local space
    if (followable.dataModel.hasKey(
        followable.id,
        EntityContext.getComponentManager.invoke()!!.typeID(TransformParent::class),
    )) {
      val transformParentComponent = followable.getComponent<TransformParent>()
      val parentTransform = getAbsoluteTransform(transformParentComponent.entity)
      // Applying the parent's inverse to the world pose turns it into the local pose that
      // Transform expects under a parent.
      pose = parentTransform.inverse() * pose
      transformParentComponent.recycle()
    }

    followable.setComponent(Transform(pose))
    followableComp.recycle()
  }

  // Frame-rate independent interpolation factor, relative to a 60 fps frame
  private fun smoothOver(dt: Float, convergenceFraction: Float): Float {
    val smoothTime = 1.0f / 60f
    // At dt = 1/60 this gives 0.15, and at dt = 2/60 it gives 1 - 0.85² = 0.2775, the same as two
    // 60 fps frames.
    return 1.0f - (1.0 - convergenceFraction).pow((dt / smoothTime).toDouble()).toFloat()
  }
}
