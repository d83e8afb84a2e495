/*
 * Wraps an equirect layer: the constructor has the scene create it from a swapchain, radius,
 * angles, pivot, stereo mode and a scene object, passing the result to SceneLayer, and updateLayer
 * resends new values through the inherited scene_ and id_.
 */
package com.meta.spatial.runtime

class SceneEquirectLayer(
    scene: Scene,
    swapChain: SceneSwapchain,
    radius: Float,
    centralHorizontalAngle: Float,
    upperVerticalAngle: Float,
    lowerVerticalAngle: Float,
    pivotX: Float,
    pivotY: Float,
    stereoMode: StereoMode,
    sceneObject: SceneObject,
) :
    SceneLayer(
        scene,
        scene.createEquirectLayer(
            swapChain,
            radius,
            centralHorizontalAngle,
            upperVerticalAngle,
            lowerVerticalAngle,
            pivotX,
            pivotY,
            stereoMode,
            sceneObject,
        ),
    ) {

  /**
   * Takes the constructor's values except swapchain and scene object, with stereo mode as a raw
   * Int instead of StereoMode.
   */
  fun updateLayer(
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  ) {
    scene_.updateEquirectLayer(
        id_,
        radius,
        centralHorizontalAngle,
        upperVerticalAngle,
        lowerVerticalAngle,
        pivotX,
        pivotY,
        stereoMode,
    )
  }
}
