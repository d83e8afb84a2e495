package com.meta.spatial.mruk

/**
 * Chooses how a mesh placed on an MRUKAnchor is resized to fit it. Only UNIFORM_SCALING changes
 * the Y axis, and only NO_SCALING leaves every axis untouched.
 */
enum class AnchorMeshScalingMode {
  /** Scale the X/Z axes of the mesh to match the dimension of the MRUKAnchor. The Y axis remains
   * unmodified. **/
  STRETCH,
  /** Scale all dimensions of the mesh uniformly along X/Y/Z to match the dimension of the
   * MRUKAnchor, using the smallest dimension as the basis. E.g., if an anchor has dimensions
   * (width=0.5, height=1.0, depth=2.0), and a mesh has dimensions (1, 2, 4), then the mesh
   * will be uniformly scaled by 0.5 in the X/Y/Z axes, causing it to match the dimensions of the
   * anchor.
   **/
  UNIFORM_SCALING,
  /** Scale the X/Z of the mesh uniformly with one another to match the dimension of the
   * MRUKAnchor. The Y axis remains unmodified. This is similar to UNIFORM_SCALING, except the
   * scaling is only done along the X and Z axis.  E.g., if an anchor has dimensions
   * (width=0.5, height=1.0, depth=2.0), and a mesh has dimensions (1, 2, 3), then the
   * mesh will be scaled according to the dimension with the smallest target to mesh scale - the X
   * dimension. In this case the scalar = 0.5. Therefore, the mesh will be scaled by 0.5
   * uniformly along the X/Z axes, but remain unmodified along the Y axis.
   **/
  UNIFORM_XZ_SCALING,
  /** Do not scale the mesh at all. **/
  NO_SCALING,
}
