/*
 * Rigid transform made of a position t and an orientation q, which is built as Quaternion(w, x, y,
 * z) with identity (1, 0, 0, 0) by default. Both times operators and inverse share one step:
 * rotate a vector by q times the vector times q's conjugate, then add t. forward, right and up
 * read rotated axes straight from q, and the comparison helpers pass t and q on to Vector3 and
 * Quaternion.
 */
package com.meta.spatial.core

@DoNotStrip
open class Pose(open var t: Vector3 = Vector3(0.0f, 0.0f, 0.0f), open var q: Quaternion = Quaternion(1.0f, 0.0f, 0.0f, 0.0f)) {
  /**
   * Composes this pose with [p]: the position of [p] is rotated by this orientation and offset by
   * this position, and the orientations are multiplied.
   */
  operator fun times(p: Pose): Pose {
    val tq = q
    val tt = t
    val tqx: Float = tq.x
    val tqy: Float = tq.y
    val tqz: Float = tq.z
    val tqw: Float = tq.w
    val tvx: Float = tt.x
    val tvy: Float = tt.y
    val tvz: Float = tt.z
    val pq = p.q
    val pt = p.t
    val pqx: Float = pq.x
    val pqy: Float = pq.y
    val pqz: Float = pq.z
    val pqw: Float = pq.w
    val pvx: Float = pt.x
    val pvy: Float = pt.y
    val pvz: Float = pt.z
    // ix..iw are the product of q and the pure quaternion (p.t, 0). The next step multiplies by
    // q's conjugate, which equals the inverse only for unit q, so a non-unit q also scales the
    // rotated vector.
    val ix = tqw * pvx + tqy * pvz - tqz * pvy
    val iy = tqw * pvy + tqz * pvx - tqx * pvz
    val iz = tqw * pvz + tqx * pvy - tqy * pvx
    val iw = -tqx * pvx - tqy * pvy - tqz * pvz
    // The position is p.t rotated by q plus t, and the orientation is the product q * p.q with w
    // first. With identity q this reduces to t + p.t and p.q, so p is read as expressed in this
    // pose's frame.
    return Pose(
        Vector3(
            ix * tqw + iw * -tqx + iy * -tqz - iz * -tqy + tvx,
            iy * tqw + iw * -tqy + iz * -tqx - ix * -tqz + tvy,
            iz * tqw + iw * -tqz + ix * -tqy - iy * -tqx + tvz),
        Quaternion(
            -tqx * pqx - tqy * pqy - tqz * pqz + tqw * pqw,
            tqx * pqw + tqy * pqz - tqz * pqy + tqw * pqx,
            -tqx * pqz + tqy * pqw + tqz * pqx + tqw * pqy,
            tqx * pqy - tqy * pqx + tqz * pqw + tqw * pqz,
        ))
  }

  /**
   * Maps a point from this pose's local frame into its parent frame. For example, t=(1,2,3) with
   * identity q maps (1,0,0) to (2,2,3).
   */
  operator fun times(v: Vector3): Vector3 {
    val tq = q
    val tt = t
    val tqx: Float = tq.x
    val tqy: Float = tq.y
    val tqz: Float = tq.z
    val tqw: Float = tq.w
    val tvx: Float = tt.x
    val tvy: Float = tt.y
    val tvz: Float = tt.z
    val vx: Float = v.x
    val vy: Float = v.y
    val vz: Float = v.z
    val ix = tqw * vx + tqy * vz - tqz * vy
    val iy = tqw * vy + tqz * vx - tqx * vz
    val iz = tqw * vz + tqx * vy - tqy * vx
    val iw = -tqx * vx - tqy * vy - tqz * vz
    return Vector3(
        ix * tqw + iw * -tqx + iy * -tqz - iz * -tqy + tvx,
        iy * tqw + iw * -tqy + iz * -tqx - ix * -tqz + tvy,
        iz * tqw + iw * -tqz + ix * -tqy - iy * -tqx + tvz)
  }
  /** Inverse position, orientation of Pose.  position = q.inverse() * -t */
  fun inverse(): Pose {
    val invOrientation: Quaternion = q.inverse()
    val rotation: Quaternion = invOrientation
    val position: Vector3 = t
    val negPosition = Vector3(-position.x, -position.y, -position.z)
    val tx: Float = rotation.x
    val ty: Float = rotation.y
    val tz: Float = rotation.z
    val tw: Float = rotation.w
    val vx: Float = negPosition.x
    val vy: Float = negPosition.y
    val vz: Float = negPosition.z
    // This is the same rotation step as times, but done with invOrientation and with no
    // translation added. For unit q, this * inverse() therefore lands on the origin; for example,
    // t=(1,2,3) with identity q gives (-1,-2,-3).
    val ix = tw * vx + ty * vz - tz * vy
    val iy = tw * vy + tz * vx - tx * vz
    val iz = tw * vz + tx * vy - ty * vx
    val iw = -tx * vx - ty * vy - tz * vz
    val invPosition =
        Vector3(
            ix * tw + iw * -tx + iy * -tz - iz * -ty,
            iy * tw + iw * -ty + iz * -tx - ix * -tz,
            iz * tw + iw * -tz + ix * -ty - iy * -tx,
        )
    return Pose(invPosition, invOrientation)
  }

  fun lerp(dest: Pose, ratio: Float): Pose {
    return Pose(t.lerp(dest.t, ratio), q.slerp(dest.q, ratio))
  }

  /**
   * Returns a vector that points in the direction that the front of the body
   * is facing.  Accounts for orientation.
   */
  fun forward(): Vector3 {
    // The components form the rotated +Z axis: 2(xz+yw), 2(yz-xw), w²+z²-x²-y². Identity q gives
    // (0,0,1), and the result has unit length only for unit q.
    return Vector3(
        q.y * q.w + q.x * q.z + q.x * q.z + q.y * q.w,
        -(q.x * q.w) + q.y * q.z - q.x * q.w + q.y * q.z,
        q.w * q.w + q.z * q.z - q.y * q.y - q.x * q.x)
  }
  /**
   * Returns a vector that points in the direction that the right of the body is
   * facing.  Accounts for orientation.
   */
  fun right(): Vector3 {
    // This is the rotated +X axis; identity q gives (1,0,0).
    return Vector3(
        q.w * q.w + q.x * q.x - q.z * q.z - q.y * q.y,
        q.z * q.w + q.x * q.y + q.x * q.y + q.z * q.w,
        -(q.y * q.w) + q.x * q.z - q.y * q.w + q.x * q.z)
  }

  /**
   * Returns a vector that points in the direction that the top of the body is
   * facing.  Accounts for orientation.
   */
  fun up(): Vector3 {
    // This is the rotated +Y axis; identity q gives (0,1,0).
    return Vector3(
        -(q.z * q.w) + q.x * q.y - q.z * q.w + q.x * q.y,
        q.w * q.w + q.y * q.y - q.x * q.x - q.z * q.z,
        q.x * q.w + q.y * q.z + q.y * q.z + q.x * q.w)
  }

  /**
   * Removes this pose's orientation pitch and roll.
   */
  fun removePitchAndRoll(): Pose {
    return Pose(t, q.removePitchAndRoll())
  }

  override fun toString(): String {
    return "[${t} ${q}]"
  }

  /**
   * Compares components exactly through Vector3 and Quaternion equals, with no tolerance;
   * isApproximatelyEqual does the thresholded check.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Pose) return false
    return t == other.t && q == other.q
  }

  override fun hashCode(): Int = 31 * t.hashCode() + q.hashCode()

  operator fun component1(): Vector3 = t

  operator fun component2(): Quaternion = q

  fun copy(): Pose {
    return Pose(t.copy(), q.copy())
  }

  fun isWithinDistance(other: Pose, distance: Float): Boolean {
    return t.isWithinDistance(other.t, distance)
  }

  fun isWithinAngle(other: Pose, angleRadians: Float): Boolean {
    return q.isWithinAngle(other.q, angleRadians)
  }

  fun isWithinAngleDegrees(other: Pose, angleDegrees: Float): Boolean {
    return q.isWithinAngleDegrees(other.q, angleDegrees)
  }

  /**
   * Returns true only when both the distance test and the angle test pass, with the angle given in
   * degrees.
   */
  fun isApproximatelyEqual(
      other: Pose,
      distanceThreshold: Float,
      angleDegreesThreshold: Float
  ): Boolean {
    return isWithinDistance(other, distanceThreshold) &&
        isWithinAngleDegrees(other, angleDegreesThreshold)
  }
}
