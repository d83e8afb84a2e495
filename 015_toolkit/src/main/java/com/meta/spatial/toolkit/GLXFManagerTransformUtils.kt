package com.meta.spatial.toolkit

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import org.json.JSONArray
import org.json.JSONObject

/**
 * Utility class for transform-related operations in GLXF scenes.
 */
internal object GLXFManagerTransformUtils {

  /**
   * Creates transform components from the given JSONObject.
   *
   * @param nodeJson The JSONObject representation of the GLXF node.
   * @return A list of created transform components (Transform, Scale).
   */
  fun createTransformComponents(nodeJson: JSONObject): List<ComponentBase> {
    // Matrix takes precedence: when "matrix" is present, any translation, rotation or scale on the
    // node is ignored.
    val components = mutableListOf<ComponentBase>()
    if (nodeJson.has("matrix")) {
      val matrixArray: JSONArray = nodeJson.getJSONArray("matrix")
      val matrix: Matrix44 =
              Matrix44.fromFloatArray(SpatialJSONUtils.JSONArrayToFloatArray(matrixArray))
      val decomposed = matrix.decompose()
      val pose = decomposed.first
      val scale = decomposed.second

      // Mutates the decomposed pose in place; the scale is not mirrored.
      accountForHandednessDifference(pose)

      components.add(Transform(pose))
      components.add(Scale(scale))
    } else {
      // Uses TRS sequence
      val translation: Vector3 =
              SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("translation"))

      val rotation: Quaternion =
              SpatialJSONUtils.JSONArrayToQuaternionOrDefault(nodeJson.optJSONArray("rotation"))

      // A missing scale means unit scale, Vector3(1f).
      val scale: Vector3 =
              SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("scale"), Vector3(1f))
      val pose = Pose(translation, rotation)

      accountForHandednessDifference(pose)

      components.add(Transform(pose))
      components.add(Scale(scale))
    }

    return components
  }

  /**
   * Creates a GLXFNodeTransform from the given JSONObject.
   *
   * @param nodeJson The JSONObject representation of the GLXF node.
   * @return A GLXFNodeTransform instance.
   */
  fun createGLXFNodeTransform(nodeJson: JSONObject): GLXFNodeTransform {
    // Same precedence as createTransformComponents, but the matrix is kept whole and no handedness
    // change is applied; this is the form stored in node.transform and compared in
    // isTransformDifferent.
    if (nodeJson.has("matrix")) {
      val matrixArray: JSONArray = nodeJson.getJSONArray("matrix")
      val matrix: Matrix44 =
              Matrix44.fromFloatArray(SpatialJSONUtils.JSONArrayToFloatArray(matrixArray))
      return GLXFNodeTransform(matrix = matrix)
    } else {
      // Pose and scale are both always non-null here, as GLXFNodeTransform requires when matrix is
      // null.
      val translation: Vector3 =
              SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("translation"))
      val rotation: Quaternion =
              SpatialJSONUtils.JSONArrayToQuaternionOrDefault(nodeJson.optJSONArray("rotation"))
      val scale: Vector3 =
              SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("scale"), Vector3(1f))
      return GLXFNodeTransform(Pose(translation, rotation), scale)
    }
  }

  /**
   * Reloads the transform components of a GLXF node if its transform differs from the new node's.
   *
   * @param node The GLXF node to check for reload.
   * @param newNode The JSONObject representation of the new node.
   */
  suspend fun reloadGLXFNodeTransformOnNode(node: GLXFNode, newNode: JSONObject) {
    if (isTransformDifferent(node, newNode)) {
      val newNodeTransform = createGLXFNodeTransform(newNode)
      if (newNodeTransform.matrix != null) {
        val trsValues = newNodeTransform.matrix.decompose()
        val pose = trsValues.first
        accountForHandednessDifference(pose)
        node.entity.setComponent(Transform(trsValues.first))
        node.entity.setComponent(Scale(trsValues.second))
      } else {
        // When pose is not null, scale is not null. The copy is mirrored, so node.transform keeps
        // the pose as the file gives it.
        val pose = newNodeTransform.pose!!.copy()
        accountForHandednessDifference(pose)
        node.entity.setComponent(Transform(pose))
        node.entity.setComponent(Scale(newNodeTransform.scale!!))
      }
      node.transform = newNodeTransform
    }
  }

  /**
   * Resets the transform parent for an entity if it matches the old parent.
   *
   * @param currEntity The entity to update.
   * @param oldParent The old parent entity.
   * @param newParent The new parent entity.
   */
  fun resetTransformParent(currEntity: Entity, oldParent: Entity, newParent: Entity) {
    // With no TransformParent, a temporary one pointing at oldParent makes the check below pass,
    // so a parentless entity is attached to newParent.
    var transformParent = currEntity.tryGetComponent<TransformParent>()
    if (transformParent == null) {
      transformParent = TransformParent(oldParent)
    }
    if (transformParent.entity == oldParent) {
      transformParent.entity = newParent
      currEntity.setComponent(transformParent)
    }
    transformParent.recycle()
  }

  /**
   * Checks if the transform of a node is different from the new JSON representation.
   *
   * @param node The existing GLXF node.
   * @param newNode The JSONObject representation of the new node.
   * @return True if the transform is different, false otherwise.
   */
  private fun isTransformDifferent(node: GLXFNode, newNode: JSONObject): Boolean {
    val nodeTransform = node.transform
    val newNodeTransform = createGLXFNodeTransform(newNode)
    // Data class equality: the same placement given once as a matrix and once as translation,
    // rotation and scale counts as different and triggers a reload.
    return nodeTransform != newNodeTransform
  }

  /**
   * Corrects the handedness difference by mirroring X axis.
   *
   * @param pose The pose to modify.
   */
  private fun accountForHandednessDifference(pose: Pose) {
    // Mirrors across the X axis. For the rotation, negating x and w gives the same rotation as
    // negating y and z, since q and -q are equal rotations.
    pose.t.x = -pose.t.x

    pose.q.x = -pose.q.x
    pose.q.w = -pose.q.w
  }
}
