package com.meta.spatial.toolkit

import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3

/**
 * A class representing a node transform. Either matrix or both pose and scale must be defined. When
 * both matrix and pose or scale are defined, an exception will be raised.
 */
data class GLXFNodeTransform(
    val pose: Pose? = null,
    val scale: Vector3? = null,
    val matrix: Matrix44? = null
) {
  init {
    if (matrix != null) {
      require(pose == null && scale == null) {
        "When matrix is defined, both pose and scale must be null"
      }
    } else {
      // With no matrix, this check only rejects having neither pose nor scale; the next one is
      // what rejects a lone pose or a lone scale.
      require(pose != null || scale != null) {
        "Either matrix must be defined or both pose and scale must be defined"
      }
      require(pose != null && scale != null && matrix == null) {
        "When either pose or scale is defined, the other must be defined as well. Matrix must be null if pose and scale are defined"
      }
    }
  }
}
