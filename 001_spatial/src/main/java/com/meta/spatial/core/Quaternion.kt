package com.meta.spatial.core

import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

@DoNotStrip
open class Quaternion(
    @get:DoNotStrip open var w: Float = 1.0f,
    @get:DoNotStrip open var x: Float = 0f,
    @get:DoNotStrip open var y: Float = 0f,
    @get:DoNotStrip open var z: Float = 0f,
) {
  /**
   * Angles are in degrees and each one is halved. For example, (0, 90, 0) gives w = y ≈ 0.7071 and
   * x = z = 0.
   */
  @DoNotStrip
  constructor(pitch: Float, yaw: Float, roll: Float) : this() {

    val cosPitch = cos(Math.toRadians(pitch * 0.5)).toFloat()
    val sinPitch = sin(Math.toRadians(pitch * 0.5)).toFloat()
    val cosYaw = cos(Math.toRadians(yaw * 0.5)).toFloat()
    val sinYaw = sin(Math.toRadians(yaw * 0.5)).toFloat()
    val cosRoll = cos(Math.toRadians(roll * 0.5)).toFloat()
    val sinRoll = sin(Math.toRadians(roll * 0.5)).toFloat()

    w = cosPitch * cosYaw * cosRoll + sinPitch * sinYaw * sinRoll
    x = sinPitch * cosYaw * cosRoll - cosPitch * sinYaw * sinRoll
    y = cosPitch * sinYaw * cosRoll + sinPitch * cosYaw * sinRoll
    z = cosPitch * cosYaw * sinRoll - sinPitch * sinYaw * cosRoll
  }

  inline operator fun unaryMinus(): Quaternion {
    return Quaternion(-w, -x, -y, -z)
  }

  /**
   * This is the Hamilton product. When rotating vectors, (a * b) * v applies b first and then a,
   * so swapping the operands changes the result.
   */
  inline operator fun times(q: Quaternion): Quaternion {
    val ax = this.x
    val ay = this.y
    val az = this.z
    val aw = this.w
    val bx = q.x
    val by = q.y
    val bz = q.z
    val bw = q.w

    return Quaternion(
        -ax * bx - ay * by - az * bz + aw * bw,
        ax * bw + ay * bz - az * by + aw * bx,
        -ax * bz + ay * bw + az * bx + aw * by,
        ax * by - ay * bx + az * bw + aw * bz,
    )
  }

  /**
   * This computes q·v·conjugate(q). The conjugate only acts as the inverse for unit quaternions,
   * so a non-unit q also scales v by its squared norm.
   */
  inline operator fun times(v: Vector3): Vector3 {
    val ix = w * v.x + y * v.z - z * v.y
    val iy = w * v.y + z * v.x - x * v.z
    val iz = w * v.z + x * v.y - y * v.x
    val iw = -x * v.x - y * v.y - z * v.z

    val vx = ix * w + iw * -x + iy * -z - iz * -y
    val vy = iy * w + iw * -y + iz * -x - ix * -z
    val vz = iz * w + iw * -z + ix * -y - iy * -x
    return Vector3(vx, vy, vz)
  }

  /**
   * The comparison is exact, component by component, so q and -q are unequal even though they
   * represent the same rotation.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Quaternion) return false

    if (x != other.x) return false
    if (y != other.y) return false
    if (z != other.z) return false
    if (w != other.w) return false

    return true
  }

  override fun hashCode(): Int {
    var result = (this.x + 0f).hashCode()
    result = 31 * result + (this.y + 0f).hashCode()
    result = 31 * result + (this.z + 0f).hashCode()
    result = 31 * result + (this.w + 0f).hashCode()
    return result
  }

  /**
   * Destructuring yields (x, y, z, w). This differs from the constructor order (w, x, y, z).
   */
  operator fun component1(): Float = x

  operator fun component2(): Float = y

  operator fun component3(): Float = z

  operator fun component4(): Float = w

  fun copy(): Quaternion = Quaternion(w, x, y, z)

  /**
   * Components are lerped without any sign check, so a caller interpolating toward -q goes the
   * long way around.
   */
  fun nlerp(dest: Quaternion, ratio: Float): Quaternion {
    val w1 = w
    val w2 = dest.w
    val w = w1 + ratio * (w2 - w1)

    val x1 = x
    val x2 = dest.x
    val x = x1 + ratio * (x2 - x1)

    val y1 = y
    val y2 = dest.y
    val y = y1 + ratio * (y2 - y1)

    val z1 = z
    val z2 = dest.z
    val z = z1 + ratio * (z2 - z1)

    return Quaternion(w, x, y, z).normalize()
  }

  fun slerp(dest: Quaternion, ratio: Float): Quaternion {
    var cosTheta = dot(dest)
    var mult = 1.0f

    // Handle "negative" quaternion (double cover issue) by flipping both and just "canceling out
    // (negative * negative = positive)"
    if (cosTheta < 0.0f) {
      // Negating dest instead of this gives the same rotation because q and -q are equivalent. It
      // also makes the interpolation take the shorter arc.
      mult = -1.0f
      cosTheta = -cosTheta
    }

    if (cosTheta > 0.9999f) {
      // If the inputs are too close for comfort, linearly interpolate
      // and normalize the result.

      val source = if (mult > 0.0f) this else -this
      // Flipping the source instead of dest here gives the negated result, which is the same
      // rotation.
      return source.nlerp(dest, ratio)
    } else {

      val t = ratio.toDouble()
      val theta = acos(cosTheta.toDouble())
      val sw = kotlin.math.sin(theta).toFloat()
      val w1 = kotlin.math.sin((1.0 - t) * theta).toFloat()
      val w2 = kotlin.math.sin(t * theta).toFloat()

      val x1 = x
      val x2 = dest.x

      val y1 = y
      val y2 = dest.y

      val z1 = z
      val z2 = dest.z

      val w_ = w * w1 + (mult * dest.w * w2)
      val x_ = x1 * w1 + (mult * x2 * w2)
      val y_ = y1 * w1 + (mult * y2 * w2)
      val z_ = z1 * w1 + (mult * z2 * w2)

      // cosTheta is at most 0.9999 in this branch, so theta is at least about 0.014 rad and sw is
      // never zero.
      return Quaternion(w_ / sw, x_ / sw, y_ / sw, z_ / sw)
    }
  }

  private fun invSqrt(x: Float): Float {
    return 1.0f / Math.sqrt(x.toDouble()).toFloat()
  }

  /**
   * This returns the squared magnitude, not the length. normalize takes its inverse square root.
   */
  fun norm(): Float {
    return w * w + x * x + y * y + z * z
  }

  fun dot(other: Quaternion): Float {
    return w * other.w + x * other.x + y * other.y + z * other.z
  }

  fun conjugate(): Quaternion {
    return Quaternion(w, -x, -y, -z)
  }

  /**
   * This divides by the squared norm, so for a unit quaternion the result equals conjugate(). A
   * zero quaternion gives non-finite components.
   */
  fun inverse(): Quaternion {
    val dp = x * x + y * y + z * z + w * w

    return Quaternion(w / dp, -x / dp, -y / dp, -z / dp)
  }

  /**
   * A zero quaternion makes invSqrt return infinity, so every component becomes NaN.
   */
  fun normalize(): Quaternion {
    val n = invSqrt(norm())
    return Quaternion(w * n, x * n, y * n, z * n)
  }

  /**
   * The Vector4 is filled in w, x, y, z order.
   */
  fun toVector4(): Vector4 {
    return Vector4(w, x, y, z)
  }

  /**
   * This assumes a unit quaternion, because the diagonal uses the 1 - 2(...) form. The second
   * value is 2(xy + wz), which is entry (row 1, column 0), so each group of four is one column.
   */
  fun toRotationMatrix44(): Matrix44 {
    val x2 = x * 2.0f
    val y2 = y * 2.0f
    val z2 = z * 2.0f

    val xw = w * x2
    val yw = w * y2
    val zw = w * z2
    val xx = x * x2
    val xy = x * y2
    val xz = x * z2
    val yy = y * y2
    val yz = y * z2
    val zz = z * z2

    return Matrix44(
        1.0f - (yy + zz),
        xy + zw,
        xz - yw,
        0.0f,
        xy - zw,
        1.0f - (xx + zz),
        yz + xw,
        0.0f,
        xz + yw,
        yz - xw,
        1.0f - (xx + yy),
        0.0f,
        0.0f,
        0.0f,
        0.0f,
        1.0f,
    )
  }

  /**
   * The result is in degrees, in the same (pitch, yaw, roll) order the Euler constructor takes.
   */
  fun toEuler(): Vector3 {

    val x = x.toDouble()
    val y = y.toDouble()
    val z = z.toDouble()
    val w = w.toDouble()

    // pitch (x-axis rotation)
    val sinr_cosp = 2 * ((w * x) + (y * z))
    val cosr_cosp = 1 - 2 * ((x * x) + (y * y))
    val pitch = Math.toDegrees(atan2(sinr_cosp, cosr_cosp))

    // yaw (y-axis rotation)
    val sinp = sqrt(max(1 + 2 * ((w * y) - (x * z)), 0.0))
    val cosp = sqrt(max(1 - 2 * ((w * y) - (x * z)), 0.0))
    // 2·atan2(sqrt(1 + 2s), sqrt(1 - 2s)) - π/2 equals asin(2s) for s = wy - xz. The max(…, 0)
    // clamps keep it defined when rounding pushes |2s| past 1. Yaw stays within [-90°, 90°].
    val yaw = Math.toDegrees(2 * atan2(sinp, cosp) - PI / 2)

    // roll (z-axis rotation)
    val siny_cosp = 2 * ((w * z) + (x * y))
    val cosy_cosp = 1 - 2 * ((y * y) + (z * z))
    val roll = Math.toDegrees(atan2(siny_cosp, cosy_cosp))

    return Vector3(pitch.toFloat(), yaw.toFloat(), roll.toFloat())
  }

  fun removePitchAndRoll(): Quaternion {
    // Only w and y are kept, then rescaled to unit length. When both are zero, mag is zero and
    // every component becomes NaN.
    val mag = sqrt(w.pow(2) + y.pow(2))
    return Quaternion(w / mag, 0f, y / mag, 0f)
  }

  override fun toString(): String = "($w, $x, $y, $z)"

  /**
   * Checks if this quaternion is within the specified angle of another quaternion.
   *
   * @param other The quaternion to compare the angle against.
   * @param angleRadians The maximum angle in radians between the two quaternions.
   * @return `true` if the angle between the two quaternions is less than or equal to
   *   `angleRadians`, `false` otherwise.
   */
  fun isWithinAngle(other: Quaternion, angleRadians: Float): Boolean {
    // Calculate the dot product between the two quaternions.
    // The absolute value handles the case where q and -q represent the same rotation.
    // The dot product represents the cosine of the angle between the two quaternions.
    val dotProduct = abs(this.dot(other))

    // Clamp the dot product to the range [0.0, 1.0] to prevent potential issues with acos
    // if the dot product is slightly outside this range due to floating-point inaccuracies.
    val clampedDot = dotProduct.coerceIn(0f, 1f)

    // Calculate the angle between the two quaternions.
    // The angle is 2 * acos(dotProduct).
    val angle = 2.0f * kotlin.math.acos(clampedDot)

    // Compare the calculated angle with the specified angleRadians.
    return angle <= angleRadians
  }

  /**
   * Checks if this quaternion is within the specified angle of another quaternion, with the angle
   * given in degrees.
   *
   * @param other The quaternion to compare the angle against.
   * @param angleDegrees The maximum angle in degrees between the two quaternions.
   * @return `true` if the angle between the two quaternions is less than or equal to
   *   `angleDegrees`, `false` otherwise.
   */
  fun isWithinAngleDegrees(other: Quaternion, angleDegrees: Float): Boolean {
    return isWithinAngle(other, Math.toRadians(angleDegrees.toDouble()).toFloat())
  }

  companion object {
    private val rnd_ = Random()

    /**
     * Creates a NaN-free rotation quaternion that aligns the 'forward' vector to the given
     * direction.
     *
     * Conventions:
     * - Treats 'dir' as the new forward (local +Z maps to 'dir').
     * - Builds a right vector as up x forward; falls back to a safe up vector when near-parallel.
     * - Recomputes up = forward x right to avoid drift and ensure an orthonormal basis.
     *
     * @param dirX X component of the direction to align forward
     * @param dirY Y component of the direction to align forward
     * @param dirZ Z component of the direction to align forward
     * @param upX X component of the preferred up vector (default (0,1,0))
     * @param upY Y component of the preferred up vector (default (0,1,0))
     * @param upZ Z component of the preferred up vector (default (0,1,0))
     * @return Quaternion rotating local +Z to the direction (target-forward)
     */
    @JvmStatic
    @JvmOverloads
    fun fromDirection(
        dirX: Float,
        dirY: Float,
        dirZ: Float,
        upX: Float = 0f,
        upY: Float = 1f,
        upZ: Float = 0f,
    ): Quaternion {
      // Normalize direction (target-forward)
      val dirLen = sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ)
      // A direction shorter than EPSILON returns the identity rotation.
      if (dirLen < EPSILON) return Quaternion()
      var fx = dirX / dirLen
      var fy = dirY / dirLen
      var fz = dirZ / dirLen

      // right = up x forward; ensure robust fallback for near-parallel up
      var rx = upY * fz - upZ * fy
      var ry = upZ * fx - upX * fz
      var rz = upX * fy - upY * fx
      var rlenSq = rx * rx + ry * ry + rz * rz
      // rlenSq is a squared length, so up counts as parallel when the cross product is shorter
      // than about 0.00316. The fallback uses +Y as up unless forward is within about 26° of
      // vertical (|fy| ≥ 0.9), in which case it uses +X.
      if (rlenSq < EPSILON) {
        // Choose alternative up to avoid collinearity
        val ux = if (abs(fy) < 0.9f) 0f + 0f else 1f
        val uy = if (abs(fy) < 0.9f) 1f else 0f
        val uz = 0f
        rx = uy * fz - uz * fy
        ry = uz * fx - ux * fz
        rz = ux * fy - uy * fx
        rlenSq = rx * rx + ry * ry + rz * rz
        val rlen = sqrt(rlenSq)
        if (rlen < EPSILON) return Quaternion()
        val inv = 1f / rlen
        rx *= inv; ry *= inv; rz *= inv
      } else {
        // The max guard keeps the divisor nonzero, although this branch already has rlenSq ≥
        // EPSILON.
        val invR = 1f / sqrt(max(EPSILON, rlenSq))
        rx *= invR; ry *= invR; rz *= invR
      }

      // up = forward x right (recomputed for orthonormality)
      val ux = fy * rz - fz * ry
      val uy = fz * rx - fx * rz
      val uz = fx * ry - fy * rx

      // Build rotation matrix columns: [right, up, forward]
      val m =
          arrayOf(
              floatArrayOf(rx, ry, rz), // row 0
              floatArrayOf(ux, uy, uz), // row 1
              floatArrayOf(fx, fy, fz), // row 2 (columns = basis vectors)
          )
      // Rows here are right, up and forward, which is the transposed layout fromRotationMatrix
      // expects. Local +Z therefore maps to (fx, fy, fz).
      return fromRotationMatrix(m)
  }

    /** Vector3 overload for convenience, using direction as forward. */
    @JvmStatic
    @JvmOverloads
    fun fromDirection(direction: Vector3, up: Vector3 = Vector3.up): Quaternion =
        fromDirection(direction.x, direction.y, direction.z, up.x, up.y, up.z)

    /**
     * Create a normalized quaternion from an axis and angle.
     *
     * @param axis The axis vector (will be normalized automatically)
     * @param angleDegrees Input rotation in degrees
     */
    fun fromAxisAngle(axis: Vector3, angleDegrees: Float): Quaternion {
      val normalizedAxis = axis.normalize()
      val halfAngleRad = Math.toRadians((angleDegrees / 2.0)) // Convert to radians and take half
      val sinHalfAngle = sin(halfAngleRad).toFloat()
      val cosHalfAngle = cos(halfAngleRad).toFloat()

      return Quaternion(
          w = cosHalfAngle,
          x = normalizedAxis.x * sinHalfAngle,
          y = normalizedAxis.y * sinHalfAngle,
          z = normalizedAxis.z * sinHalfAngle,
      )
    }

    /**
     * A convenience factory method for generating a `Quaternion` from an axis and an angle in
     * **radians**.
     *
     * This method is suitable for scenarios where rotation angles are already in radians, such as
     * in basic physics, animations, or when interfacing with other mathematical libraries that use
     * radians.
     *
     * @param axis The axis of rotation, which will be normalized internally.
     * @param angleRadians The angle of rotation in radians.
     * @return A new `Quaternion` representing the rotation.
     */
    fun fromAxisAngleRadians(axis: Vector3, angleRadians: Float): Quaternion {
      val normalizedAxis = axis.normalize()
      val halfAngle = angleRadians / 2.0f
      val sinHalfAngle = sin(halfAngle.toDouble()).toFloat()
      val cosHalfAngle = cos(halfAngle.toDouble()).toFloat()

      return Quaternion(
          w = cosHalfAngle,
          x = normalizedAxis.x * sinHalfAngle,
          y = normalizedAxis.y * sinHalfAngle,
          z = normalizedAxis.z * sinHalfAngle,
      )
    }

    /** Create a quaternion from Euler angles around XYZ axes. */
    fun fromEuler(pitch: Float, yaw: Float, roll: Float): Quaternion {
      return Quaternion(pitch, yaw, roll)
    }

    /** Create a quaternion from Euler angles around XYZ axes. */
    fun fromEuler(euler: Vector3): Quaternion {
      return Quaternion(euler.x, euler.y, euler.z)
    }

    /**
     * Create a quaternion that represents the rotation from one vector to another. Both input
     * vectors will be normalized.
     */
    fun fromTwoVectors(from: Vector3, to: Vector3): Quaternion {
      val fromNorm = from.normalize()
      val toNorm = to.normalize()

      val dot = fromNorm.dot(toNorm)

      // Vectors are nearly parallel, return identity quaternion
      if (dot > 0.999999f) {
        return Quaternion(1f, 0f, 0f, 0f)
      }

      // Vectors are nearly opposite, return 180 degree rotation around any perpendicular axis
      if (dot < -0.999999f) {
        // Crossing with right gives an axis perpendicular to from. When from lies along right, the
        // cross is near zero, so up is used instead.
        var axis = Vector3.Companion.right.cross(fromNorm)
        if (axis.dot(axis) < 0.000001f) {
          axis = Vector3.Companion.up.cross(fromNorm)
        }
        axis = axis.normalize()
        // A 180° rotation has w = cos(90°) = 0.
        return Quaternion(0f, axis.x, axis.y, axis.z)
      }

      val cross = fromNorm.cross(toNorm)
      // The inputs are already normalized, so the square root term is 1. Adding dot before
      // normalizing yields the half-angle rotation. For example, X to Y gives dot 0, cross (0, 0,
      // 1) and the result (0.7071, 0, 0, 0.7071), which is 90° about Z.
      val s = sqrt(fromNorm.dot(fromNorm) * toNorm.dot(toNorm)) + dot
      return Quaternion(s, cross.x, cross.y, cross.z).normalize()
    }

    /**
     * The array is read transposed: each row holds one basis vector, meaning one column of the
     * rotation. For example, x = (m[1][2] - m[2][1]) / 4w. The identity array gives trace 3, num 2
     * and w 1.
     */
    fun fromRotationMatrix(matrix: Array<FloatArray>): Quaternion {
      val trace = matrix[0][0] + matrix[1][1] + matrix[2][2]

      return if (trace > 0) {
        val num = sqrt(trace + 1.0f)
        val invNumHalf = 0.5f / num
        val w = 0.5f * num
        val x = (matrix[1][2] - matrix[2][1]) * invNumHalf
        val y = (matrix[2][0] - matrix[0][2]) * invNumHalf
        val z = (matrix[0][1] - matrix[1][0]) * invNumHalf
        Quaternion(w, x, y, z)
      } else if (matrix[0][0] >= matrix[1][1] && matrix[0][0] >= matrix[2][2]) {
        // When the trace is not positive, this branch builds from the largest diagonal entry. That
        // keeps the square root argument well above zero, so invNumHalf does not blow up.
        val num = sqrt(1.0f + matrix[0][0] - matrix[1][1] - matrix[2][2]).toDouble().toFloat()
        val invNumHalf = 0.5f / num
        val w = (matrix[1][2] - matrix[2][1]) * invNumHalf
        val x = 0.5f * num
        val y = (matrix[0][1] + matrix[1][0]) * invNumHalf
        val z = (matrix[0][2] + matrix[2][0]) * invNumHalf
        Quaternion(w, x, y, z)
      } else if (matrix[1][1] > matrix[2][2]) {
        val num = sqrt(1.0f + matrix[1][1] - matrix[0][0] - matrix[2][2]).toDouble().toFloat()
        val invNumHalf = 0.5f / num
        val w = (matrix[2][0] - matrix[0][2]) * invNumHalf
        val x = (matrix[0][1] + matrix[1][0]) * invNumHalf
        val y = 0.5f * num
        val z = (matrix[1][2] + matrix[2][1]) * invNumHalf
        Quaternion(w, x, y, z)
      } else {
        val num = sqrt(1.0f + matrix[2][2] - matrix[0][0] - matrix[1][1]).toDouble().toFloat()
        val invNumHalf = 0.5f / num
        val w = (matrix[0][1] - matrix[1][0]) * invNumHalf
        val x = (matrix[0][2] + matrix[2][0]) * invNumHalf
        val y = (matrix[1][2] + matrix[2][1]) * invNumHalf
        val z = 0.5f * num
        Quaternion(w, x, y, z)
      }
    }

    /**
     * Creates a quaternion that orients something to look in a specific direction. Like Unity's
     * Quaternion.LookRotation method.
     *
     * @param forward The direction to look in (doesn't need to be normalized)
     * @param lookUp The vector that defines which direction is "up" (doesn't need to be normalized)
     * @return A quaternion that, when applied, will rotate forward vector to match the specified
     *   direction
     */
    fun lookRotation(forward: Vector3, lookUp: Vector3 = Vector3.up): Quaternion {
      val normalizedForward = forward.normalize()
      val right = lookUp.cross(normalizedForward).normalize()
      val up = normalizedForward.cross(right).normalize()

      val rotationMatrix =
          arrayOf(
              floatArrayOf(right.x, right.y, right.z),
              floatArrayOf(up.x, up.y, up.z),
              floatArrayOf(normalizedForward.x, normalizedForward.y, normalizedForward.z),
          )

      return fromRotationMatrix(rotationMatrix)
    }

    /**
     * Creates a rotation that orients an object to face a specific direction while only rotating
     * around the Y-axis.
     *
     * Unlike the standard `lookRotation`, this method ensures the resulting rotation only changes
     * the yaw of the object. The pitch and roll are zeroed out.
     *
     * This is useful for objects that should only rotate horizontally to face a point, like a
     * character turning its head to look at something, without tilting.
     *
     * The forward direction vector is only considered in the XZ plane.
     *
     * @param forward The direction to look at.
     * @return A quaternion representing the yaw-only rotation.
     */
    fun lookRotationAroundY(forward: Vector3): Quaternion {
      val up = Vector3.up

      // Project forward vector to the XZ plane.
      val fwd = Vector3(forward.x, 0f, forward.z).normalize()

      // Right vector is perpendicular to forward and up.
      // We apply the cross product of up and fwd then project to XZ plane.
      val right = up.cross(fwd).setY(0f).normalize()

      // The rotation matrix is constructed with columns representing the basis vectors.
      val rotationMatrix =
          arrayOf(
              floatArrayOf(right.x, right.y, right.z),
              floatArrayOf(up.x, up.y, up.z),
              floatArrayOf(fwd.x, fwd.y, fwd.z),
          )

      return fromRotationMatrix(rotationMatrix)
    }

    @JvmStatic
    fun getRandomQuat(): Quaternion {
      var x = 0f
      var y = 0f
      var z = 0f
      var u = 0f
      var v = 0f
      var w = 0f
      var s: Float

      do {
        x = rnd_.nextFloat() * 2f - 1f
        y = rnd_.nextFloat() * 2f - 1f
        z = x * x + y * y
      } while (z > 1.0)

      do {
        u = rnd_.nextFloat() * 2f - 1f
        v = rnd_.nextFloat() * 2f - 1f
        w = u * u + v * v
      } while (w > 1.0)

      // Both loops pick a point inside the unit disk, so z = x² + y² ≤ 1 and w = u² + v² ≤ 1.
      // Scaling (u, v) by sqrt((1 - z) / w) makes the last two squares sum to 1 - z, so all four
      // squares sum to exactly 1.
      s = Math.sqrt(((1.0f - z) / w).toDouble()).toFloat()
      w = s * v
      z = s * u

      // Kotlin assert only runs when JVM assertions are enabled, so this unit-length check is
      // skipped in normal runs.
      assert(
          abs(sqrt(x * x + y * y + z * z + w * w) - 1.0f) < 0.0001f
      ) // Should be unit quaternion

      return Quaternion(w, x, y, z)
    }

    /**
     * This constant is compared against a length for dirLen but against a squared length for
     * rlenSq.
     */
    private const val EPSILON = 1e-5f
  }
}
