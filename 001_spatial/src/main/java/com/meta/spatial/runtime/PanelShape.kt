/*
 * Builds a panel's mesh on its scene object and, when the config carries a layer config, a
 * compositor layer of matching shape drawn from the panel surface's swapchain. Construction sets
 * the mesh first and then the layer. Calling resize swaps the surface, updates the material
 * texture and rebuilds the layer from the same config. Each layer is owned through the `layer`
 * setter, which destroys the previous one, and the stored `scale` is reapplied to every new layer.
 */
package com.meta.spatial.runtime

import android.graphics.Color
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector3
import kotlin.math.PI
import kotlin.math.max

/**
 * Internal class that handles a panel's shape, execution of PanelShapeConfig, and creation of a
 * scene layer accordingly.
 */
internal class PanelShape(
    scene: Scene,
    val config: PanelShapeConfig,
    var panelSurface: PanelSurface,
    val sceneObject: SceneObject,
) {
  /**
   * Assigning destroys the old layer before storing the new one, so each rebuild replaces the
   * layer instead of leaking it, and assigning null releases it.
   */
  var layer: SceneLayer? = null
    set(value) {
      field?.destroy()
      field = value
    }
  /**
   * Kept here as well as on the layer so createLayer can reapply it after each rebuild; setting it
   * while no layer exists only records the value.
   */
  var scale: Vector3 = Vector3(1f, 1f, 1f)
    set(value) {
      field = value
      layer?.setScale(value)
    }

  init {
    // A surface without a texture, such as a swapchain-only one, gets a transparent texture for
    // the mesh.
    val texture = panelSurface.texture ?: SceneTexture(Color.valueOf(Color.TRANSPARENT))
    sceneObject.mesh?.destroy()
    val sceneMesh = config.generateSceneMeshCreator().invoke(config, texture)
    sceneObject.setSceneMesh(sceneMesh, "panel")
    layer = null // clear layer first then create a new one
    createLayer(config, sceneObject, scene)
  }

  /** Resize is for internal APIs used to dynamically resize the surface of a panel. */
  @SpatialSDKExperimentalAPI
  fun resize(scene: Scene, newPanelSurface: PanelSurface) {
    // assign the new texture in case it changed
    val newTexture = newPanelSurface.texture
    // Only a non-null texture replaces the first material's albedo; otherwise the material keeps
    // its current texture.
    if (newTexture != null) {
      sceneObject.getMaterials()?.firstOrNull()?.setAlbedoTexture(newTexture)
    }
    this.panelSurface = newPanelSurface
    // Rebuilds with the config given at construction, so only the surface changes; the new layer
    // replaces the old one through the setter.
    createLayer(config, sceneObject, scene)
  }

  private fun createLayer(config: PanelShapeConfig, sceneObject: SceneObject, scene: Scene) {
    // Without a layer config no layer is built, and `layer` keeps whatever it already holds.
    config.layerConfig?.let { layerConfig ->
      val swapchain = panelSurface.swapchain!!
      layer =
          when (layerConfig) {
            is QuadLayerConfig ->
                SceneQuadLayer(
                    scene,
                    swapchain,
                    config.width,
                    config.height,
                    config.pivotOffsetWidth,
                    config.pivotOffsetHeight,
                    config.stereoMode,
                    sceneObject,
                )
            is CylinderLayerConfig -> {
              // The radius is floored at width/π so the arc angle width/radius never exceeds π.
              // For example, width 2 and radius 0.5 give radius ≈0.637 and an angle of π.
              val radius = max(layerConfig.radius, config.width / (PI.toFloat()))
              SceneCylinderLayer(
                  scene,
                  swapchain,
                  radius,
                  config.width / radius,
                  config.width / config.height,
                  config.pivotOffsetWidth,
                  config.pivotOffsetHeight,
                  config.stereoMode,
                  sceneObject,
              )
            }
            is EquirectLayerConfig ->
                SceneEquirectLayer(
                    scene,
                    swapchain,
                    layerConfig.radius,
                    layerConfig.centralHorizontalAngle,
                    layerConfig.upperVerticalAngle,
                    layerConfig.lowerVerticalAngle,
                    config.pivotOffsetWidth,
                    config.pivotOffsetHeight,
                    config.stereoMode,
                    sceneObject,
                )
            is LayerConfig ->
                when (config.panelShapeType) {
                  // Here the floor is width/(2π), so the arc can reach a full circle. For example,
                  // width 2 and radius 0.1 give radius ≈0.318 and an angle of 2π.
                  PanelShapeType.CYLINDER -> {
                    val radius =
                        max(config.radiusForCylinderOrSphere, config.width / (2f * PI.toFloat()))
                    SceneCylinderLayer(
                        scene,
                        swapchain,
                        radius,
                        config.width / radius,
                        config.width / config.height,
                        config.pivotOffsetWidth,
                        config.pivotOffsetHeight,
                        config.stereoMode,
                        sceneObject,
                    )
                  }
                  // Full sphere: 2π horizontally, from +π/2 down to −π/2 vertically.
                  PanelShapeType.EQUIRECT ->
                      SceneEquirectLayer(
                          scene,
                          swapchain,
                          config.radiusForCylinderOrSphere,
                          (2f * PI.toFloat()),
                          PI.toFloat() / 2f,
                          -PI.toFloat() / 2f,
                          config.pivotOffsetWidth,
                          config.pivotOffsetHeight,
                          config.stereoMode,
                          sceneObject,
                      )
                  // Half sphere: π horizontally, with the same vertical range as EQUIRECT.
                  PanelShapeType.EQUIRECT180 ->
                      SceneEquirectLayer(
                          scene,
                          swapchain,
                          config.radiusForCylinderOrSphere,
                          PI.toFloat(),
                          PI.toFloat() / 2f,
                          -PI.toFloat() / 2f,
                          config.pivotOffsetWidth,
                          config.pivotOffsetHeight,
                          config.stereoMode,
                          sceneObject,
                      )
                  PanelShapeType.QUAD ->
                      SceneQuadLayer(
                          scene,
                          swapchain,
                          config.width,
                          config.height,
                          config.pivotOffsetWidth,
                          config.pivotOffsetHeight,
                          config.stereoMode,
                          sceneObject,
                      )
                }
            else -> throw IllegalArgumentException("Unknown layer config type")
          }
      // We populate only the attrbutes that are set
      layerConfig.alphaBlend?.let { layer?.setAlphaBlend(it) }
      // Alpha blend and color scale/bias apply only when set. Secure and filters are always
      // pushed, while zIndex is sent only when nonzero, so the default 0 leaves the layer's own
      // value.
      layerConfig.colorScaleBias?.let { layer?.setColorScaleBias(it.scale, it.bias) }
      layer?.setSecure(layerConfig.secure)
      layer?.setFilters(layerConfig.filters)
      if (layerConfig.zIndex != 0) {
        layer?.setZIndex(layerConfig.zIndex)
      }
      // Reapplies the stored scale so a rebuilt layer keeps the scale set earlier.
      layer?.setScale(scale)
    }
  }

  /**
   * Releases only the layer, through the setter; the mesh and the panel surface are left
   * untouched.
   */
  fun destroy() {
    layer = null
  }
}
