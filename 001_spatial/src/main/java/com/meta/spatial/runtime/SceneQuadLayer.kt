/*
 * Creates a quad layer via scene.createQuadLayer and passes the result to SceneLayer; updateLayer
 * resends size, pivot and an integer stereo mode for id_ through scene_.
 */
package com.meta.spatial.runtime

class SceneQuadLayer(scene: Scene, swapChain: SceneSwapchain, dimW: Float, dimH: Float, pivotX: Float, pivotY: Float, stereoMode: StereoMode, sceneObject: SceneObject):SceneLayer(scene, scene.createQuadLayer(swapChain, dimW, dimH, pivotX, pivotY, stereoMode, sceneObject)) {
  fun updateLayer(dimW: Float, dimH: Float, pivotX: Float, pivotY: Float, stereoMode: Int) {
    scene_.updateQuadLayer(id_, dimW, dimH, pivotX, pivotY, stereoMode)
  }
}
