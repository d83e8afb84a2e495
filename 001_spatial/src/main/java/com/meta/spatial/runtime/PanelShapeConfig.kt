/*
 * Subclasses supply the abstract properties, and generateSceneMeshCreator turns them into a
 * function that builds the mesh from a texture, picking geometry by panelShapeType and a material
 * through panelMaterial. The built lambda reads the config passed to it rather than its receiver,
 * so one creator can serve any config. When layerConfig is set, the material switches to
 * hole-punch alpha and a hole-punch shader, with enableLayerFeatheredEdge, layerBlendType and
 * enableTransparent choosing which one.
 */
package com.meta.spatial.runtime

import android.graphics.Color
import com.meta.spatial.core.Vector3
import kotlin.math.PI

/**
 * The shape part of a panel's configuration ([PanelConfigOptions]): size, pivot, curvature,
 * material and layer. [PanelShape] builds the panel mesh and layer from it.
 */
public abstract class PanelShapeConfig {
  public abstract var height: Float
  public abstract var width: Float
  public abstract var radiusForCylinderOrSphere: Float
  public abstract var pivotOffsetHeight: Float
  public abstract var pivotOffsetWidth: Float
  public abstract var fractionOfScreen: Float
  public abstract var unlit: Boolean
  public abstract var includeGlass: Boolean
  public abstract var stereoMode: StereoMode
  public abstract var alphaMode: AlphaMode
  public abstract var forceSceneTexture: Boolean
  public abstract var panelShader: String
  public abstract var sceneMeshCreator: ((PanelShapeConfig, SceneTexture) -> SceneMesh)?
  public abstract var layerConfig: LayerConfig?
  public abstract var panelShapeType: PanelShapeType
  public abstract var enableTransparent: Boolean
  @Deprecated("Use layerConfig instead") public abstract var enableLayer: Boolean

  /** How the panel's layer is composited; only used while [layerConfig] is set. */
  public var layerBlendType: PanelShapeLayerBlendType = PanelShapeLayerBlendType.MASKED
  /** Feathers the edge of the hole the panel punches for its layer. */
  public var enableLayerFeatheredEdge: Boolean = false

  /**
   * The custom [sceneMeshCreator] if set, otherwise a mesh for [panelShapeType]. With a layer the
   * mesh punches a hole through which the compositor layer is seen.
   */
  public fun generateSceneMeshCreator(): (PanelShapeConfig, SceneTexture) -> SceneMesh =
      sceneMeshCreator
          ?: { config, texture ->
            val material = config.panelMaterial(texture)
            when (config.panelShapeType) {
              PanelShapeType.QUAD -> {
                // Pivot offsets are fractions of the size: width 2 with pivotOffsetWidth 0.5 spans
                // x from -1 to 1, while offset 0 puts the left edge at the origin. Depth is ±0.001
                // with glass, otherwise a near-flat ±0.00001.
                val min =
                    Vector3(
                        config.width * -config.pivotOffsetWidth,
                        config.height * -config.pivotOffsetHeight,
                        if (config.includeGlass) -0.001f else -0.00001f)
                val max =
                    Vector3(
                        config.width * (1f - config.pivotOffsetWidth),
                        config.height * (1f - config.pivotOffsetHeight),
                        if (config.includeGlass) 0.001f else 0.00001f)
                if (config.includeGlass) {
                  // The glass edge material uses a fully transparent texture with additive alpha.
                  val edge =
                      SceneMaterial(SceneTexture(Color.valueOf(0f, 0f, 0f, 0f)), AlphaMode.ADDITIVE)
                  SceneMesh.panel(min, max, Vector3(0.01f, 0.01f, 0.0002f), material, edge)
                } else {
                  SceneMesh.box(min, max, material)
                }
              }
              PanelShapeType.CYLINDER -> {
                // The content shows only from the front; a back-sided translucent white material
                // at 0.8 alpha covers the reverse side.
                material.setSidedness(MaterialSidedness.FRONT_SIDED)
                val back =
                    SceneMaterial(
                            SceneTexture(Color.valueOf(1f, 1f, 1f, 0.8f)), AlphaMode.TRANSLUCENT)
                        .apply {
                          setUnlit(config.unlit)
                          setSidedness(MaterialSidedness.BACK_SIDED)
                        }
                // Passes width divided by the circumference 2πr, the share of the circle the width
                // covers, e.g. radius 1 and width π give 0.5.
                SceneMesh.cylinderSurface(
                    config.radiusForCylinderOrSphere,
                    config.height,
                    config.width / (config.radiusForCylinderOrSphere * 2f * PI.toFloat()),
                    material,
                    back)
              }
              // Passes a 2π span with bounds π/2 and -π/2; width, height and pivot offsets play no
              // part here.
              PanelShapeType.EQUIRECT ->
                  SceneMesh.equirectSurface(
                      config.radiusForCylinderOrSphere,
                      2f * PI.toFloat(),
                      PI.toFloat() / 2f,
                      -PI.toFloat() / 2f,
                      material)
              // Same as EQUIRECT but with a span of π instead of 2π.
              PanelShapeType.EQUIRECT180 ->
                  SceneMesh.equirectSurface(
                      config.radiusForCylinderOrSphere,
                      PI.toFloat(),
                      PI.toFloat() / 2f,
                      -PI.toFloat() / 2f,
                      material)
            }
          }

  private fun panelMaterial(texture: SceneTexture): SceneMaterial {
    val hasLayer = layerConfig != null
    val shader =
        when {
          // Without a layer panelShader is always used, and with a layer a non-empty panelShader
          // still wins. The order sets priority: a feathered edge beats ALPHA_BLEND, which beats
          // enableTransparent.
          !hasLayer || panelShader.isNotEmpty() -> panelShader
          enableLayerFeatheredEdge -> SceneMaterial.HOLE_PUNCH_PANEL_FEATHER_SHADER
          layerBlendType == PanelShapeLayerBlendType.ALPHA_BLEND ->
              SceneMaterial.HOLE_PUNCH_PANEL_ALPHA_SHADER
          enableTransparent -> SceneMaterial.HOLE_PUNCH_PANEL_SHADER
          else -> SceneMaterial.HOLE_PUNCH_SHADER
        }
    // Any layer forces HOLE_PUNCH alpha and ignores alphaMode; unlit and stereoMode apply in both
    // cases.
    return SceneMaterial(texture, if (hasLayer) AlphaMode.HOLE_PUNCH else alphaMode, shader).apply {
      setUnlit(unlit)
      setStereoMode(stereoMode)
    }
  }
}
