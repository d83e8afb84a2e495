package com.meta.spatial.mruk

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.Anchor
import java.util.Base64

/**
 * Returns a payload (decoded for String) as a string
 *
 * @return A string with a decoded (if string content) or a base64 (if binary content) payload
 */
val TrackedQrCode.payloadAsString: String
  get() {
    // Payloads of any other type produce an empty string rather than an error.
    return if (payloadType == MarkerPayloadType.StringQrCode) {
      // String payloads arrive base64-encoded. Invalid base64 throws IllegalArgumentException, and
      // the bytes are read with the platform default charset.
      val decodedBytes = Base64.getDecoder().decode(payload)
      String(decodedBytes)
    } else if (payloadType == MarkerPayloadType.BinaryQrCode) {
      "base64=[$payload]"
    } else {
      ""
    }
  }

/**
 * Returns volume of the mruk volume as product of the sizes along each (x, y, z) axis
 *
 * @return A float describing volume size
 */
val MRUKVolume.volume: Float
  get() {
    // Product of the three extents, e.g. min (0,0,0) and max (2,3,4) give 24. It becomes negative
    // if an odd number of axes have min above max.
    return ((max.x - min.x) * (max.y - min.y) * (max.z - min.z))
  }

/**
 * Returns size of the mruk volume
 *
 * @return A vector 3 describing size along each (x, y, z) axis
 */
val MRUKVolume.size: Vector3
  get() {
    return Vector3(max.x - min.x, max.y - min.y, max.z - min.z)
  }

/**
 * Returns center of the mruk volume in local space
 *
 * @return A vector 3 describing volume center in local (volume) space
 */
val MRUKVolume.center: Vector3
  get() {
    return Vector3((min.x + max.x) / 2f, (min.y + max.y) / 2f, (min.z + max.z) / 2f)
  }

/**
 * Returns boundary of the mruk plane (2d plane border) as a List
 *
 * @return A list of the vectors containing all boundary points or empty list is the boundary is
 *   not set ([MRUKPlane.getBoundariesCount] returns 0)
 */
val MRUKPlane.boundaryAsList: List<Vector2>
  get() {
    val list = mutableListOf<Vector2>()
    if (boundariesCount == 0) {
      return list
    }
    for (i in 0..<boundariesCount) {
      // Throws NullPointerException if any entry below boundariesCount is null.
      list.add(boundary[i]!!)
    }
    return list
  }

/**
 * Returns size of the mruk plane
 *
 * @return A (dimensions) vector 2 describing size of 2d plane along each (x, y) axis
 */
@Deprecated(message = "Use getSize() instead")
fun MRUKPlane.size(): Vector2 = size

/**
 * Returns size of the mruk plane
 *
 * @return A (dimensions) vector 2 describing size of 2d plane along each (x, y) axis
 */
val MRUKPlane.size: Vector2
  get() {
    return max - min
  }

/**
 * Returns center of the mruk plane in local space
 *
 * @return A (dimensions) vector 2 describing plane center in local (plane) space
 */
val MRUKPlane.center: Vector2
  get() {
    return (min + max) / 2f
  }

/**
 * Determines whenever a point lies inside a boundary of a specified mruk plane. Plane must have a
 * something in the boundary list ([MRUKPlane.getBoundariesCount] > 0)
 *
 * @param position A vector 2 describing point in local (plane) space
 */
fun MRUKPlane.isPositionInBoundary(position: Vector2): Boolean {
  val boundaryList = this.boundaryAsList
  if (boundaryList.isEmpty()) {
    return false
  }

  var lineCrosses = 0

  for (i in boundaryList.indices) {
    val p1 = boundaryList[i]
    // Wrapping the index joins the last point back to the first, closing the polygon.
    val p2 = boundaryList[(i + 1) % boundaryList.size]

    // The half-open y test counts a vertex shared by two edges only once. The x test keeps only
    // edges at or to the right of the point.
    if (position.y > Math.min(p1.y, p2.y) &&
        position.y <= Math.max(p1.y, p2.y) &&
        position.x <= Math.max(p1.x, p2.x)) {
      // Horizontal edges are skipped, which also avoids dividing by zero below.
      if (p1.y != p2.y) {
        // For example, edge (0,0)-(2,2) at y=1 is crossed at x=1.
        val xIntersection = ((position.y - p1.y) / (p2.y - p1.y)) * (p2.x - p1.x) + p1.x
        if (p1.x == p2.x || position.x <= xIntersection) {
          lineCrosses++
        }
      }
    }
  }

  // Even-odd rule: an odd number of crossings to the right means the point is inside.
  return (lineCrosses % 2 == 1)
}

/**
 * Returns a runtime anchor built from the handle and uuid of the mruk anchor
 *
 * @return An anchor referring to the same handle and uuid
 */
val MRUKAnchor.anchor: Anchor
  get() {
    return Anchor(handle, uuid)
  }

/**
 * Returns list of labels of the anchor
 *
 * @return A list containing enums of each label
 */
val MRUKAnchor.labelsAsList: List<MRUKLabel>
  get() {
    val list = mutableListOf<MRUKLabel>()
    for (i in 0..<labelsCount) {
      // Throws if a label is null or does not match an MRUKLabel constant name.
      list.add(MRUKLabel.valueOf(requireNotNull(labels[i])))
    }
    return list
  }

/**
 * Determines whenever the anchor has a specified labels
 *
 * @param labelsToCheck List labels that will be checked
 */
fun MRUKAnchor.hasLabels(labelsToCheck: List<MRUKLabel>): Boolean {
  val labelList = this.labelsAsList
  // An empty labelsToCheck always returns true.
  return labelsToCheck.all { labelList.contains(it) }
}

/**
 * Determines whenever the anchor has a specified label
 *
 * @param labelToCheck Label that will be checked
 */
fun MRUKAnchor.hasLabel(labelToCheck: MRUKLabel): Boolean {
  return hasLabels(listOf(labelToCheck))
}

/**
 * Returns list of anchor labels as enums
 *
 * @return A list containing enums of each anchor that was cut out from the given anchor processed
 *   mesh info, or empty list if nothing was cut
 */
val AnchorProcMeshInfo.cutHoleLabelsAsList: List<MRUKLabel>
  get() {
    if (cutHoleLabels.isEmpty()) {
      return emptyList()
    }
    // Entries must match constant names exactly, because surrounding spaces are not trimmed.
    return cutHoleLabels.split(",").map { MRUKLabel.valueOf(it) }
  }
