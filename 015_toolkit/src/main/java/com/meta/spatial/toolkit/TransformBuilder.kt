/*
 * Builds a Pose from a chain of translation and axis-rotation steps and wraps it in a Transform.
 * Each move or rotate call creates a leaf node holding its own pose. then joins two nodes under a
 * new node, with the earlier step on the left and the argument on the right. Every step creation
 * overwrites the shared stepBuilder, and then runs after its argument is created, so the outermost
 * joining node is the one stored when build runs. build walks that tree and composes child poses
 * bottom-up.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class TransformBuilder {
  protected var stepBuilder: TransformStepBuilder? = null

  /**
   * A node is treated as a leaf when left or right is null, and then value must be set; joining
   * nodes carry no value.
   */
  class TransformStepBuilder(
    var value: Pose? = null,
    var root: TransformBuilder,
    var left: TransformStepBuilder? = null,
    var right: TransformStepBuilder? = null
  ) {

    fun then(nextStep: TransformStepBuilder): TransformStepBuilder {
      val temp = TransformStepBuilder(null, root, this, nextStep)
      root.stepBuilder = temp
      return temp
    }

    /**
     * Composes lhs then rhs: the rotation is the quaternion product lhs.q * rhs.q, and the
     * translation is rhs.t rotated by lhs.q plus lhs.t, so rhs is applied in lhs's frame. Example:
     * rotateY(90).then(move(0,0,1)) gives translation (1,0,0) with a 90 degree Y rotation.
     */
    fun build(): Pose {
      val tl = left ?: return value!!
      val tr = right ?: return value!!
      val lhs = tl.build()
      val rhs = tr.build()
      val tq = lhs.q
      val tt = lhs.t
      val tqx = tq.x
      val tqy = tq.y
      val tqz = tq.z
      val tqw = tq.w
      val tvx = tt.x
      val tvy = tt.y
      val tvz = tt.z
      val pq = rhs.q
      val pt = rhs.t
      val pqx = pq.x
      val pqy = pq.y
      val pqz = pq.z
      val pqw = pq.w
      val pvx = pt.x
      val pvy = pt.y
      val pvz = pt.z
      // i is lhs.q times rhs.t taken as a pure quaternion; the Vector3 below multiplies it by
      // lhs.q's conjugate to finish the rotation.
      val ix: Float = tqw * pvx + tqy * pvz - tqz * pvy
      val iy: Float = tqw * pvy + tqz * pvx - tqx * pvz
      val iz: Float = tqw * pvz + tqx * pvy - tqy * pvx
      val iw: Float = -tqx * pvx - tqy * pvy - tqz * pvz
      return Pose(
        Vector3(
          ix * tqw + iw * -tqx + iy * -tqz - iz * -tqy + tvx,
          iy * tqw + iw * -tqy + iz * -tqx - ix * -tqz + tvy,
          iz * tqw + iw * -tqz + ix * -tqy - iy * -tqx + tvz),
        Quaternion(
          -tqx * pqx - tqy * pqy - tqz * pqz + tqw * pqw,
          tqx * pqw + tqy * pqz - tqz * pqy + tqw * pqx,
          -tqx * pqz + tqy * pqw + tqz * pqx + tqw * pqy,
          tqx * pqy - tqy * pqx + tqz * pqw + tqw * pqz))
    }
  }

  fun move(x: Float = 0.0f, y: Float = 0.0f, z: Float = 0.0f): TransformStepBuilder {
    val temp = TransformStepBuilder(Pose(Vector3(x, y, z)), this)
    stepBuilder = temp
    return temp
  }

  fun rotateX(angleInDegrees: Float): TransformStepBuilder {
    val temp = TransformStepBuilder(Pose(q = rotate_x(angleInDegrees)), this)
    stepBuilder = temp
    return temp
  }

  fun rotateY(angleInDegrees: Float): TransformStepBuilder {
    val temp = TransformStepBuilder(Pose(q = rotate_y(angleInDegrees)), this)
    stepBuilder = temp
    return temp
  }

  fun rotateZ(angleInDegrees: Float): TransformStepBuilder {
    val temp = TransformStepBuilder(Pose(q = rotate_z(angleInDegrees)), this)
    stepBuilder = temp
    return temp
  }

  /**
   * Throws when the init lambda created no step, since stepBuilder is still null.
   */
  fun build(): Transform = Transform(stepBuilder!!.build())

  fun degreesToRadians(angleInDegrees: Float): Float =
      (angleInDegrees * PI / 180.0f).toFloat()

  fun cosDegrees(angleInDegrees: Float): Float = cos(degreesToRadians(angleInDegrees).toDouble()).toFloat()

  fun sinDegrees(angleInDegrees: Float): Float = sin(degreesToRadians(angleInDegrees).toDouble()).toFloat()

  /**
   * Uses the half angle, as a unit rotation quaternion requires: 90 degrees gives w = cos 45 ≈
   * 0.7071 and x = sin 45 ≈ 0.7071.
   */
  fun rotate_x(angleInDegrees: Float): Quaternion =
      Quaternion(
          w = cosDegrees(angleInDegrees / 2.0f),
          x = sinDegrees(angleInDegrees / 2.0f),
          y = 0.0f,
          z = 0.0f)

  fun rotate_y(angleInDegrees: Float): Quaternion =
      Quaternion(
          w = cosDegrees(angleInDegrees / 2.0f),
          x = 0.0f,
          y = sinDegrees(angleInDegrees / 2.0f),
          z = 0.0f)

  fun rotate_z(angleInDegrees: Float): Quaternion =
      Quaternion(
          w = cosDegrees(angleInDegrees / 2.0f),
          x = 0.0f,
          y = 0.0f,
          z = sinDegrees(angleInDegrees / 2.0f))
}
