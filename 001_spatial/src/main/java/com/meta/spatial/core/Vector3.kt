/*
 * Holds a mutable three-float vector with arithmetic, geometry and comparison helpers. Operators
 * and infix methods build new Vector3 instances and leave both operands as they were. setX, setY
 * and setZ instead change this vector in place and return it for chaining. The fields are open, so
 * a subclass can intercept reads and writes, and every helper reads through those properties.
 */
package com.meta.spatial.core

import android.graphics.Color
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

@DoNotStrip
open class Vector3(
    @get:DoNotStrip open var x: Float,
    @get:DoNotStrip open var y: Float,
    @get:DoNotStrip open var z: Float
) {
    @DoNotStrip constructor(v: Float) : this(v, v, v)

    @DoNotStrip constructor(c: Color) : this(c.red(), c.green(), c.blue())

    operator fun plus(v: Vector3): Vector3 = Vector3(x + v.x, y + v.y, z + v.z)

    operator fun minus(v: Vector3): Vector3 = Vector3(x - v.x, y - v.y, z - v.z)

    /**
     * Multiplies component by component, not dot or cross: (1,2,3) * (2,2,2) gives (2,4,6).
     */
    operator fun times(v: Vector3): Vector3 = Vector3(x * v.x, y * v.y, z * v.z)

    operator fun unaryMinus(): Vector3 = Vector3(-x, -y, -z)

    operator fun times(v: Float): Vector3 = Vector3(x * v, y * v, z * v)

    operator fun div(v: Float): Vector3 = Vector3(x / v, y / v, z / v)

    /**
     * Named infix forms of the operators above, giving the same results.
     */
    infix fun add(v: Vector3): Vector3 = Vector3(x + v.x, y + v.y, z + v.z)

    infix fun sub(v: Vector3): Vector3 = Vector3(x - v.x, y - v.y, z - v.z)

    infix fun multiply(v: Vector3): Vector3 = Vector3(x * v.x, y * v.y, z * v.z)

    infix fun multiply(v: Float): Vector3 = Vector3(x * v, y * v, z * v)

    infix fun divide(v: Float): Vector3 = Vector3(x / v, y / v, z / v)

    infix fun dot(v: Vector3): Float = x * v.x + y * v.y + z * v.z

    fun negate(): Vector3 = Vector3(-x, -y, -z)

    /**
     * Right-handed: Right cross Up gives (0*0-0*1, 0*0-1*0, 1*1-0*0) = (0,0,1), which is Forward.
     */
    fun cross(other: Vector3): Vector3 {
        val crossX = y * other.z - z * other.y
        val crossY = z * other.x - x * other.z
        val crossZ = x * other.y - y * other.x

        return Vector3(crossX, crossY, crossZ)
    }

    fun length(): Float = sqrt(x * x + y * y + z * z)

    /**
     * A zero-length vector returns the zero vector rather than dividing by zero, which would give
     * NaN components.
     */
    fun normalize(): Vector3 {
        val length = length()
        return if (length == 0f) {
            Vector3(0f, 0f, 0f)
        } else {
            Vector3(x / length, y / length, z / length)
        }
    }

    /**
     * Mutates this instance, so calling it on a shared vector such as Up changes it for every
     * holder.
     */
    fun setX(x: Float): Vector3 {
        this.x = x
        return this
    }

    fun setY(y: Float): Vector3 {
        this.y = y
        return this
    }

    fun setZ(z: Float): Vector3 {
        this.z = z
        return this
    }

    override fun toString(): String = "($x, $y, $z)"

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Vector3) {
            return false
        }
        return x == other.x && y == other.y && z == other.z
    }

    override fun hashCode(): Int {
        // Adding 0f turns -0f into 0f, so vectors that equals treats as equal (where -0f == 0f)
        // also get the same hash code.
        var result = (x + 0f).hashCode()
        result = 31 * result + (y + 0f).hashCode()
        result = 31 * result + (z + 0f).hashCode()
        return result
    }

    operator fun component1(): Float = x

    operator fun component2(): Float = y

    operator fun component3(): Float = z

    fun copy(): Vector3 = Vector3(x, y, z)

    /**
     * The ratio is not clamped: from (0,0,0) to (10,0,0), 0.25 gives (2.5,0,0) and 1.5 gives
     * (15,0,0).
     */
    fun lerp(dest: Vector3, ratio: Float): Vector3 =
        Vector3(
            x + ratio * (dest.x - x),
            y + ratio * (dest.y - y),
            z + ratio * (dest.z - z))

    infix fun distanceTo(v: Vector3): Float {
        val dx = v.x - x
        val dy = v.y - y
        val dz = v.z - z
        return sqrt(dx.pow(2) + dy.pow(2) + dz.pow(2))
    }

    /**
     * The cosine is clamped to [-1, 1] because rounding can push it just outside that range, where
     * acos returns NaN.
     */
    infix fun angleBetweenDegrees(v: Vector3): Float {
        return Math.toDegrees(
            acos(((this dot v) / (this.length() * v.length())).coerceIn(-1f, 1f).toDouble()))
            .toFloat()
    }

    fun max(v: Vector3): Vector3 {
        return Vector3(
            max(this.x, v.x),
            max(this.y, v.y),
            max(this.z, v.z))
    }

    fun min(v: Vector3): Vector3 {
        return Vector3(
            min(this.x, v.x),
            min(this.y, v.y),
            min(this.z, v.z))
    }

    /**
     * Compares squared lengths to avoid sqrt, and the bound is inclusive: (0,0,0) to (3,4,0) with
     * distance 5 gives 25 <= 25, which is true.
     */
    fun isWithinDistance(other: Vector3, distance: Float): Boolean =
        with(this) {
            val dx: Float = x - other.x
            val dy: Float = y - other.y
            val dz: Float = z - other.z
            val distanceSquared: Float = (dx * dx + dy * dy + dz * dz)
            return (distanceSquared <= distance * distance)
        }

    /**
     * These are single shared instances, and their fields are mutable.
     */
    companion object {
        val Right: Vector3 = Vector3(1f, 0f, 0f)

        val Up: Vector3 = Vector3(0f, 1f, 0f)

        val Forward: Vector3 = Vector3(0f, 0f, 1f)

        /**
         * JvmName gives Java callers right(), up() and forward() instead of getter-style names.
         */
        @get:JvmName("right") val right: Vector3 get() = Right

        @get:JvmName("up") val up: Vector3 get() = Up

        @get:JvmName("forward") val forward: Vector3 get() = Forward
    }
}
