package com.meta.spatial.core

import kotlin.math.sqrt

/**
 * A 4x4 matrix stored column-major: each group of four values is one column, as
 * Quaternion.toRotationMatrix44 and glTF node matrices lay it out.
 */
@DoNotStrip
class Matrix44 private constructor(private val m: FloatArray) {
  @DoNotStrip
  constructor(
      m0: Float, m1: Float, m2: Float, m3: Float,
      m4: Float, m5: Float, m6: Float, m7: Float,
      m8: Float, m9: Float, m10: Float, m11: Float,
      m12: Float, m13: Float, m14: Float, m15: Float,
  ) : this(floatArrayOf(m0, m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, m13, m14, m15))

  operator fun get(column: Int, row: Int): Float = m[column * 4 + row]

  fun toFloatArray(): FloatArray = m.copyOf()

  /** Splits a translation-rotation-scale matrix into its pose and per-axis scale. */
  fun decompose(): Pair<Pose, Vector3> {
    val columns = Array(3) { c -> floatArrayOf(m[c * 4], m[c * 4 + 1], m[c * 4 + 2]) }
    val scale = FloatArray(3) { c -> columns[c].let { sqrt(it[0] * it[0] + it[1] * it[1] + it[2] * it[2]) } }
    for (c in 0 until 3) {
      if (scale[c] != 0f) for (r in 0 until 3) columns[c][r] /= scale[c]
    }
    val pose = Pose(Vector3(m[12], m[13], m[14]), Quaternion.fromRotationMatrix(columns))
    return Pair(pose, Vector3(scale[0], scale[1], scale[2]))
  }

  override fun equals(other: Any?): Boolean = other is Matrix44 && m.contentEquals(other.m)

  override fun hashCode(): Int = m.contentHashCode()

  override fun toString(): String = m.joinToString(prefix = "Matrix44(", postfix = ")")

  companion object {
    /** Reads 16 column-major values. */
    fun fromFloatArray(values: FloatArray): Matrix44 {
      return Matrix44(values.copyOf())
    }
  }
}
