/*
 * Keeps a growing list of scene objects for reuse: borrow hands out the next free one, creating it
 * only when every object is in use, and reset hides the borrowed ones so later borrows reuse them
 * in order.
 */
package com.meta.spatial.isdk

import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject

class IsdkSceneObjectPool(
    private val scene: Scene,
    private val meshFactory: () -> SceneMesh,
    private val namePrefix: String,
) {
  private val sceneObjects: MutableList<SceneObject> = mutableListOf()
  /**
   * Objects at indices below this count are borrowed, and the rest are hidden and free.
   */
  private var usedCount: Int = 0

  fun reset() {
    for (i in 0 until usedCount) {
      sceneObjects[i].setIsVisible(false)
    }
    usedCount = 0
  }

  fun destroy() {
    for (so in sceneObjects) {
      so.destroy()
    }
  }

  val borrowedCount: Int
    get() = usedCount

  fun borrow(): SceneObject {
    val so =
        if (usedCount == sceneObjects.size) {
          // The index becomes part of the name, so the first three objects get the prefix plus 0,
          // 1 and 2.
          val name = namePrefix + usedCount
          val so = SceneObject(scene, meshFactory(), name, null)
          so.shouldFrustumCull(false)
          sceneObjects.add(so)
          so
        } else {
          sceneObjects[usedCount].apply { setIsVisible(true) }
        }
    // Newly created objects count as borrowed too
    usedCount++
    return so
  }
}
