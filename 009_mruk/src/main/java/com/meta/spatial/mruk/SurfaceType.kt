package com.meta.spatial.mruk

/**
 * Values are bit flags. Combined entries OR the base bits, so ALL = 1 | 2 | 4 = 7, and NONE is 0.
 */
public enum class SurfaceType(public val value: Int) {
  // no surface
  NONE(0),
  // has width and height, but no depth
  PLANE(1),
  // has width, height, and depth
  VOLUME(2),
  // has triangle mesh
  MESH(4),
  // plane or volume
  PLANE_VOLUME(PLANE.value or VOLUME.value),
  // plane or triangle mesh
  PLANE_MESH(PLANE.value or MESH.value),
  // volume or triangle mesh
  VOLUME_MESH(VOLUME.value or MESH.value),
  // plane, volume, or triangle mesh
  ALL(PLANE.value or VOLUME.value or MESH.value)
}
