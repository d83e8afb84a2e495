package com.meta.spatial.core

/**
 * A mutable 3D box spanned by min and max corners, with size, half-size, center, point containment
 * and in-place union.
 */
@DoNotStrip
data class Bound3D(var min: Vector3 = Vector3(0f, 0f, 0f), var max: Vector3 = Vector3(0f, 0f, 0f)) {
  fun size(): Vector3 {
    return Vector3(max.x - min.x, max.y - min.y, max.z - min.z)
  }

  fun extents(): Vector3 {
    val s = size()
    return Vector3(s.x / 2f, s.y / 2f, s.z / 2f)
  }

  fun center(): Vector3 {
    val sum = Vector3(max.x + min.x, max.y + min.y, max.z + min.z)
    return Vector3(sum.x / 2f, sum.y / 2f, sum.z / 2f)
  }

  /**
   * The bounds are inclusive, so a point lying on a face counts as inside.
   */
  fun contains(v: Vector3): Boolean {
    return (v.x >= min.x &&
        v.x <= max.x &&
        v.y >= min.y &&
        v.y <= max.y &&
        v.z >= min.z &&
        v.z <= max.z)
  }

  /**
   * Takes the componentwise min and max of both boxes; for example, x ranges 0..1 and 2..3 give
   * 0..3, and a default zero box always keeps the origin.
   */
  fun encapsulate(bounds: Bound3D) {
    min = Vector3(minOf(min.x, bounds.min.x), minOf(min.y, bounds.min.y), minOf(min.z, bounds.min.z))
    max = Vector3(maxOf(max.x, bounds.max.x), maxOf(max.y, bounds.max.y), maxOf(max.z, bounds.max.z))
  }
  override fun toString(): String {
    return ("(${min}, $max)")
  }
}
