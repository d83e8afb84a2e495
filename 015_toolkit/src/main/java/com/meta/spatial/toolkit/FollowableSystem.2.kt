package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Given an [Entity] with a [Followable] component, recomputes the component's offset from the
 * entity's current position relative to its target, if the target exists with a [Transform].
 */
public fun resetFollowable(followable: Entity, isActive: Boolean = true) {
  val followableComp = followable.getComponent<Followable>()
  // No target means nothing to follow, so the pooled component is released without writing
  // anything back.
  if (followableComp.target == Entity.nullEntity()) {
    followableComp.recycle()
    return
  }

  // The target's absolute pose is read below, so it must carry a Transform. The `!!` throws if no
  // component manager exists.
  val hasTransform =
      followableComp.target.dataModel.hasKey(
          followableComp.target.id,
          EntityContext.getComponentManager()!!.typeID(Transform::class))
  if (!hasTransform) {
    followableComp.recycle()
    return
  }
  followableComp.active = isActive
  val pose = getAbsoluteTransform(followable)
  val targetPose = getAbsoluteTransform(followableComp.target)
  // This expresses the followable's pose in the target's frame.
  val relativePose = targetPose.inverse() * pose
  val relativeVector = relativePose.t.normalize()
  // The old offset's distance is kept and only the direction is refreshed. For example, an offset
  // of length 2 and a relative position (0,0,3) give (0,0,2).
  val conserveLength = relativeVector * followableComp.offset.t.length()
  // Clamp (preserving the length) the pitch of the relative vector between the component's
  // minimum and maximum angles
  val constrainedVector =
      clampYAngle(conserveLength, followableComp.minAngle, followableComp.maxAngle.toFloat())

  // The offset rotation stays unchanged; only its translation is replaced.
  followableComp.offset = Pose(constrainedVector, followableComp.offset.q)
  followable.setComponent(followableComp)
  // Recycle comes after setComponent, which has already taken the updated values.
  followableComp.recycle()
}

/**
 * Applies a Y-angle constraint to a given 3D vector while maintaining its original length.
 *
 * @param vector The initial 3D vector to be processed
 * @param minAngleDegrees The minimum allowed angle in degrees for the Y-component
 * @param maxAngleDegrees The maximum allowed angle in degrees for the Y-component
 * @return A new Vector3 with the same length as vector and Y-component angle constrained between
 *   minAngleDegrees and maxAngleDegrees
 */
public fun clampYAngle(vector: Vector3, minAngleDegrees: Float, maxAngleDegrees: Float): Vector3 {
  val len = vector.length()
  // A zero vector has no direction, and dividing by len would give NaN.
  if (len == 0f) {
    return Vector3(0f, 0f, 0f)
  }

  // Calculate the angle of Y relative to the XZ plane (in radians)
  val yRatio = vector.y / len
  // yRatio lies in [-1,1], so yAngle lies in [-90°,90°]. The max is applied last, so minAngle wins
  // if it exceeds maxAngle.
  var yAngle = asin(yRatio)

  // Clamp the y-angle
  yAngle = min(Math.toRadians(maxAngleDegrees.toDouble()).toFloat(), yAngle)
  yAngle = max(Math.toRadians(minAngleDegrees.toDouble()).toFloat(), yAngle)

  // Calculate new y component
  val newY = len * sin(yAngle)

  // Calculate the scale factor for x and z to maintain the original length
  val lengthXZ = len * cos(yAngle)

  // Preserve the original angle in the XZ plane
  val angleXZ = atan2(vector.z, vector.x)
  val newX = lengthXZ * cos(angleXZ)
  val newZ = lengthXZ * sin(angleXZ)

  // For example, (0,1,1) with max 30° gives (0, 0.707, 1.225), still of length √2. A vertical
  // input has atan2(0,0)=0, so any leftover XZ part points along +x.
  return Vector3(newX, newY, newZ)
}
