/*
 * A mutable 2D float vector. Each arithmetic operator and named method builds a new Vector2 and
 * leaves both operands unchanged; only setX, setY and the property setters mutate a vector.
 * Products by a vector work component by component. Equality compares the components exactly, and
 * destructuring yields x and then y.
 */
package com.meta.spatial.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

@DoNotStrip
open class Vector2(
    @get:DoNotStrip open var x: Float = 0.0f,
    @get:DoNotStrip open var y: Float = 0.0f,
) {
  @DoNotStrip public constructor(v: Float) : this(x = v, y = v)

  public operator fun plus(v: Vector2): Vector2 {
    return add(v)
  }

  public operator fun minus(v: Vector2): Vector2 {
    return sub(v)
  }

  /**
   * Component-wise product, not a dot or cross product: (2,3)*(4,5) is (8,15).
   */
  public operator fun times(v: Vector2): Vector2 {
    return multiply(v)
  }

  public operator fun unaryMinus(): Vector2 {
    return negate()
  }

  public operator fun times(v: Float): Vector2 {
    return multiply(v)
  }

  public operator fun div(v: Float): Vector2 {
    return divide(v)
  }

  public fun add(v: Vector2): Vector2 {
    return Vector2(x + v.x, y + v.y)
  }

  public fun sub(v: Vector2): Vector2 {
    return Vector2(x - v.x, y - v.y)
  }

  public fun multiply(v: Vector2): Vector2 {
    return Vector2(x * v.x, y * v.y)
  }

  public fun multiply(v: Float): Vector2 {
    return Vector2(x * v, y * v)
  }

  /**
   * Dividing by 0 follows float rules and yields infinities or NaN rather than throwing.
   */
  public fun divide(v: Float): Vector2 {
    return Vector2(x / v, y / v)
  }

  public fun dot(v: Vector2): Float {
    return x * v.x + y * v.y
  }

  public fun negate(): Vector2 {
    return Vector2(-x, -y)
  }

  /**
   * Returns the z part of the 3D cross product of both vectors placed at z=0. For example, (1,0)
   * cross (0,1) is 1, and a positive sign means other lies counterclockwise from this vector.
   */
  public fun cross(other: Vector2): Float {
    val crossZ = x * other.y - y * other.x
    return crossZ
  }

  public fun length(): Float {
    return sqrt(x * x + y * y)
  }

  public fun normalize(): Vector2 {
    val length = length()
    // A zero-length vector has no direction, so it maps to (0,0) instead of dividing by zero.
    if (length == 0.0f) {
      return Vector2(0.0f, 0.0f)
    }
    return Vector2(x / length, y / length)
  }

  /**
   * Mutates this vector in place and returns it for chaining, unlike the arithmetic methods.
   */
  public fun setX(x: Float): Vector2 {
    this.x = x
    return this
  }

  public fun setY(y: Float): Vector2 {
    this.y = y
    return this
  }

  override fun toString(): String {
    return "($x, $y)"
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Vector2) return false

    return x == other.x && y == other.y
  }

  override fun hashCode(): Int {
    // Adding 0.0f turns -0.0f into 0.0f. Vectors that equals treats as equal, such as (-0,1) and
    // (0,1), therefore also hash alike.
    var result = (x + 0.0f).hashCode()
    result = 31 * result + (y + 0.0f).hashCode()
    return result
  }

  public operator fun component1(): Float {
    return x
  }

  public operator fun component2(): Float {
    return y
  }

  public fun copy(): Vector2 {
    return Vector2(x, y)
  }

  /**
   * The ratio is not clamped. From (0,0) toward (10,4), a ratio of 0.5 gives (5,2), and a ratio of
   * 2 overshoots to (20,8).
   */
  public fun lerp(dest: Vector2, ratio: Float): Vector2 {
    return Vector2(x + ratio * (dest.x - x), y + ratio * (dest.y - y))
  }

  public fun distanceTo(v: Vector2): Float {
    return sqrt((v.x - x).pow(2) + (v.y - y).pow(2))
  }

  /**
   * Component-wise: (1,5).max((3,2)) is (3,5).
   */
  public fun max(v: Vector2): Vector2 {
    return Vector2(max(x, v.x), max(y, v.y))
  }

  public fun min(v: Vector2): Vector2 {
    return Vector2(min(x, v.x), min(y, v.y))
  }
}
