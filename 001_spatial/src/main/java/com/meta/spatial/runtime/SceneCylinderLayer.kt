/*
 * Wraps a cylinder-shaped layer: the constructor has the scene create it from a swapchain, shape
 * values and a scene object, handing the result to SceneLayer, and updateLayer later resends shape
 * values through the inherited scene_ and id_.
 */
package com.meta.spatial.runtime

class SceneCylinderLayer(
    scene: Scene,
    swapChain: SceneSwapchain,
    radius: Float,
    centralAngle: Float,
    aspectRatio: Float,
    pivotX: Float,
    pivotY: Float,
    stereoMode: StereoMode,
    sceneObject: SceneObject,
) :
    SceneLayer(
        scene,
        scene.createCylinderLayer(
            swapChain,
            radius,
            centralAngle,
            aspectRatio,
            pivotX,
            pivotY,
            stereoMode,
            sceneObject,
        ),
    ) {

  /**
   * Takes stereo mode as a raw Int, unlike the StereoMode enum the constructor uses.
   */
  fun updateLayer(
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  ) {
    scene_.updateCylinderLayer(
        id_,
        radius,
        centralAngle,
        aspectRatio,
        pivotX,
        pivotY,
        stereoMode,
    )
  }
}
