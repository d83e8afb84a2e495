/*
 * Wraps a native mesh that is reached through a Long handle. The constructor creates the mesh from
 * vertex and index counts, material ranges and material handles. updateGeometry and
 * updatePrimitives write vertex attributes or indices starting at a given offset, and destroy
 * frees the mesh and zeroes the handle. finalize does not free the mesh itself; it passes the
 * object to MainThreadCleanup.scheduleCleanup with destroy as the action.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle

@DoNotStripNative
@HoldsNativeHandle
public class TriangleMesh(
    numberVertices: Int,
    numberOfIndices: Int,
    materialRanges: IntArray,
    materials: Array<SceneMaterial>,
) {
  public var handle: Long = 0
    private set

  public var materials: Array<SceneMaterial> = emptyArray()
    private set

  init {
    // Copies the array so that later changes to the caller's array do not change the stored
    // materials.
    this.materials = materials.copyOf()
    // Material handles are passed as a LongArray in the same order as the materials array.
    handle =
        nativeCreateMesh(numberVertices, numberOfIndices, materialRanges, materials.map { it.getHandle() }.toLongArray())
  }

  private external fun nativeCreateMesh(
      numberVertices: Int,
      numberOfIndices: Int,
      materialRanges: IntArray,
      materials: LongArray,
  ): Long

  private external fun nativeDestroy(h: Long)

  public fun updateGeometry(
      startIndex: Int,
      positions: FloatArray?,
      normals: FloatArray?,
      uvs: FloatArray?,
      colors: IntArray?,
  ) {
    nativeUpdateGeometry(handle, startIndex, positions, normals, uvs, colors)
  }

  public fun updatePrimitives(startIndex: Int, indices: IntArray) {
    nativeUpdatePrimitives(handle, startIndex, indices)
  }

  private external fun nativeUpdateGeometry(
      h: Long,
      startIndex: Int,
      positions: FloatArray?,
      normals: FloatArray?,
      uvs: FloatArray?,
      colors: IntArray?,
  )

  private external fun nativeUpdatePrimitives(h: Long, startIndex: Int, indices: IntArray)

  public fun destroy() {
    // The zero check means a second destroy call, such as the scheduled one after an explicit
    // destroy, skips the native free.
    if (handle != 0L) {
      nativeDestroy(handle)
      handle = 0
    }
    // Materials are cleared even when the handle was already zero.
    materials = emptyArray()
  }

  protected fun finalize() {
    MainThreadCleanup.scheduleCleanup(this) { it.destroy() }
  }
}
