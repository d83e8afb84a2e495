package com.meta.spatial.runtime.panel

import android.graphics.Color
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.MaterialSidedness
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneTexture

/**
 * `geometry` returns details of the panel's geometry if set. This defines the
 * 3D model for how the panel will be shown, such as a flat quad or cylinder, depending
 * on the type of [GeometryConfigOptions2] passed in.
 *
 * if you're not looking to manage your own geometry, you can use [PanelConfigOptions2.quad],
 * [PanelConfigOptions2.cylinder] or [PanelConfigOptions2.equirect] instead.
 *
 * ## See also
 * * [SceneMesh] for creating your own custom [SceneMesh] to render the panel with.
 */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.geometry(): GeometryConfigOptions2? =
  get(GeometryConfigOptions2::class.java)

/**
 * Updates the quad rendering of the panel with any values passed in (the other values are carried over).
 * If neither [height] nor [width] are provided but other values are, we assume that we don't need to
 * adjust the current resolution, only apply the values provided here.
 *
 * if [height] or [width] are provided then the default value for the other parameter is grabbed from the current panel config.
 * As a result, if you just want to change the width and keep the current height, then you just need:
 *
 *      panelConfig.quad(width = value)
 *
 * Where the other values will be derived from the quad retrieved through [PanelConfigOptions2.quad],
 * or from the defaults of [QuadConfigOptions2] if no quad is currently set.
 *
 * ## See also
 * * [geometry] for creating other geometry types such as [CylinderConfigOptions2].
 */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.quad(
  height: Float? = null,
  width: Float? = null,
  pivotOffsetHeight: Float? = null,
  pivotOffsetWidth: Float? = null
): PanelConfigOptions2 {
  // The current quad, or the QuadConfigOptions2 defaults when none is set, supplies every value
  // the caller leaves null.
  val template = get(QuadConfigOptions2::class.java) ?: QuadConfigOptions2()
  return when {
    // With neither height nor width given, the resolution stays as it is and only the pivot
    // offsets change, taking their other values from the template.
    height == null && width == null -> this
    else -> {
      // The resolution is recomputed only when a size is given. A missing dimension comes from the
      // template, so height 0.5 with a template width of 1 gives a ratio of 0.5.
      resolution(
        ratio = (height ?: template.height) / (width ?: template.width)
      )
    }
  } then
    // This element is chained after any resolution update and always carries all four values, so
    // unchanged values survive the update.
    QuadConfigOptions2Element(
      height ?: template.height,
      width ?: template.width,
      pivotOffsetHeight = pivotOffsetHeight ?: template.pivotOffsetHeight,
      pivotOffsetWidth = pivotOffsetWidth ?: template.pivotOffsetWidth
    )
}

/** @see [PanelConfigOptions2.quad] */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.quad(options: QuadConfigOptions2): PanelConfigOptions2 {
  // Every field is passed as non-null, so this overload always recomputes the resolution from the
  // given height and width.
  return quad(
    options.height,
    options.width,
    options.pivotOffsetHeight,
    options.pivotOffsetWidth
  )
}

/**
 * `quad` returns details of the panel's rendering surface as flat
 * [QuadConfigOptions2] if set by creating the panel with [PanelConfigOptions2.quad].
 */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.quad(): QuadConfigOptions2? =
  get(QuadConfigOptions2::class.java)

/**
 * [cylinder] updates the panel's rendering with any values passed in and maintains any values
 * previously set.
 *
 * Any value that is not provided defaults to the current panel config,
 * as a result, if you want to change only the radius once a panel has been created
 * then you just need:
 *
 *      panelConfig.cylinder(radius = newRadius)
 *
 * ## See also
 * * [geometry] for creating other geometry types such as [QuadConfigOptions2].
 */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.cylinder(
  radius: Float? = null,
  height: Float? = null,
  width: Float? = null,
  pivotOffsetHeight: Float? = null,
  pivotOffsetWidth: Float? = null
): PanelConfigOptions2 {
  val template = get(CylinderConfigOptions2::class.java) ?: CylinderConfigOptions2()
  return when {
    // This follows the same rule as quad: without a height or width, the resolution stays and only
    // radius and pivots may change.
    height == null && width == null -> this
    else -> {
      // The missing dimension comes from the current cylinder or the defaults. For example, height
      // 1 with a template width of 2 gives 0.5.
      resolution(
        ratio = (height ?: template.height) / (width ?: template.width)
      )
    }
  } then
    CylinderConfigOptions2Element(
      radius ?: template.radius,
      height ?: template.height,
      width ?: template.width,
      pivotOffsetHeight = pivotOffsetHeight ?: template.pivotOffsetHeight,
      pivotOffsetWidth = pivotOffsetWidth ?: template.pivotOffsetWidth
    )
}

/** @see [PanelConfigOptions2.cylinder] */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.cylinder(options: CylinderConfigOptions2): PanelConfigOptions2 {
  // All fields are non-null here, so the resolution is always recomputed.
  return cylinder(
    options.radius,
    options.height,
    options.width,
    options.pivotOffsetHeight,
    options.pivotOffsetWidth
  )
}

/**
 * `cylinder` returns details of the panel's rendering on a cylinder surface as [CylinderConfigOptions2]
 * if set by creating the panel with [PanelConfigOptions2.cylinder].
 */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.cylinder(): CylinderConfigOptions2? =
  get(CylinderConfigOptions2::class.java)

/**
 * [equirect] rendering takes the radius, angles and pivots. Any value that is not provided is
 * taken from the current [EquirectConfigOptions2] of the panel, or from the defaults of
 * [EquirectConfigOptions2] if none is set.
 *
 * ## See also
 * * [geometry] for creating other geometry types such as [QuadConfigOptions2] or [CylinderConfigOptions2].
 */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.equirect(
  radius: Float? = null,
  horizontalAngle: Float? = null,
  upperVerticalAngle: Float? = null,
  lowerVerticalAngle: Float? = null,
  pivotOffsetHeight: Float? = null,
  pivotOffsetWidth: Float? = null
): PanelConfigOptions2 {
  val template = get(EquirectConfigOptions2::class.java) ?: EquirectConfigOptions2()
  // Unlike quad and cylinder, equirect never touches the resolution. Only the geometry element is
  // replaced.
  return then(
    EquirectConfigOptions2Element(
      radius ?: template.radius,
      horizontalAngle ?: template.horizontalAngle,
      upperVerticalAngle ?: template.upperVerticalAngle,
      lowerVerticalAngle ?: template.lowerVerticalAngle,
      pivotOffsetHeight ?: template.pivotOffsetHeight,
      pivotOffsetWidth ?: template.pivotOffsetWidth
    )
  )
}

/** @see [PanelConfigOptions2.equirect] */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.equirect(options: EquirectConfigOptions2): PanelConfigOptions2 {
  return equirect(
    options.radius,
    options.horizontalAngle,
    options.upperVerticalAngle,
    options.lowerVerticalAngle,
    options.pivotOffsetHeight,
    options.pivotOffsetWidth
  )
}

/**
 * `equirect` returns details of the panel's rendering on an equirect surface as [EquirectConfigOptions2]
 * if set by creating the panel with [PanelConfigOptions2.equirect].
 */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.equirect(): EquirectConfigOptions2? =
  get(EquirectConfigOptions2::class.java)

/**
 * [meshCreator] sets a custom [SceneMesh] creator to be used with this panel. This function allows you to
 * update it to change it or negate a previously set custom mesh by passing `null`:
 *
 *      updateConfig(PanelConfigOptions2().meshCreator(null))
 */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.meshCreator(
  sceneMeshCreator: ((PanelConfigOptions2, SceneTexture) -> SceneMesh)? = null
): PanelConfigOptions2 {
  // Passing null stores an element with no creator. The getter then falls back to a creator built
  // from the geometry.
  return then(MeshCreatorConfigOptions2Element(sceneMeshCreator))
}

/** @see [PanelConfigOptions2.meshCreator] */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.meshCreator(
  meshCreator: MeshCreatorConfigOptions2
): PanelConfigOptions2 {
  // A null sceneMeshCreator in the options also clears a custom creator.
  return meshCreator(meshCreator.sceneMeshCreator)
}

/**
 * `meshCreator` returns the [MeshCreatorConfigOptions2.sceneMeshCreator] if set as
 * [MeshCreatorConfigOptions2] by creating the panel with [PanelConfigOptions2.meshCreator].
 * Otherwise it returns a default creator built from the panel's geometry (a quad if none is set).
 */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.meshCreator(): (PanelConfigOptions2, SceneTexture) -> SceneMesh =
    get(MeshCreatorConfigOptions2::class.java)?.sceneMeshCreator
      ?: when (val geo = get(GeometryConfigOptions2::class.java) ?: QuadConfigOptions2()) {
        is QuadConfigOptions2 -> { config: PanelConfigOptions2, texture: SceneTexture ->
            val styleConfig = config.get(StyleConfigOptions2::class.java) ?: StyleConfigOptions2()
            val materialConfig =
              config.get(MaterialConfigOptions2::class.java) ?: MaterialConfigOptions2()

            // The geometry is captured when meshCreator() is called, while style and material are
            // read from the config passed to the lambda. A later geometry change needs a new
            // creator.
            val quadData = geo
            // overrideTexture, when set, replaces the panel's own texture.
            val t = materialConfig.overrideTexture ?: texture

            // With glass, the panel mesh gets an invisible additive edge. Otherwise a plain box
            // spans the box positions.
            if (styleConfig.includeGlass) {
              val pos0 = quadData.panelPositionMin()
              val pos1 = quadData.panelPositionMax()
              val scale = Vector3(0.01f, 0.01f, 0.0002f)
              // The initializer runs last, so it can override unlit, stereoMode and anything else
              // set above.
              val baseMaterial = (SceneMaterial(t, materialConfig.alphaMode, materialConfig.panelShader)
                .apply {
                  setUnlit(materialConfig.unlit)
                  // stereoMode is always assigned here, including when it is null.
                  materialConfig.stereoMode.let { setStereoMode(it) }
                })
                .also { materialConfig.initializer(it) }

              // Fully transparent additive material for the glass edge
              val edge = (SceneMaterial(
                SceneTexture(Color.valueOf(0f, 0f, 0f, 0f)),
                AlphaMode.ADDITIVE,
              ))
              SceneMesh.panel(pos0, pos1, scale, baseMaterial, edge)
            } else {
              val pos0 = quadData.boxPositionMin()
              val pos1 = quadData.boxPositionMax()

              SceneMesh.box(
                pos0,
                pos1,
                SceneMaterial(t, materialConfig.alphaMode, materialConfig.panelShader)
                  .apply {
                    setUnlit(materialConfig.unlit)
                    materialConfig.stereoMode.let { setStereoMode(it) }
                  }
                  .also { materialConfig.initializer(it) },
              )
            }
          }
        is CylinderConfigOptions2 -> { config: PanelConfigOptions2, texture: SceneTexture ->
            val materialConfig =
              config.get(MaterialConfigOptions2::class.java) ?: MaterialConfigOptions2()
            val radius = geo.radius
            val height = geo.height
            // Fraction of the full circumference covered by the panel width
            val phiScale = geo.width / (geo.radius * 3.1415927f * 2.0f)
            // With radius 1 and width 3.1415927, phiScale is 0.5, which is half the circle.
            SceneMesh.cylinderSurface(
              radius,
              height,
              phiScale,
              SceneMaterial(
                  materialConfig.overrideTexture ?: texture,
                  materialConfig.alphaMode,
                  materialConfig.panelShader,
                )
                .apply {
                  setUnlit(materialConfig.unlit)
                  materialConfig.stereoMode.let { setStereoMode(it) }
                  // The front material shows the texture only from the front side.
                  this.setSidedness(MaterialSidedness.FRONT_SIDED)
                }
                .also { materialConfig.initializer(it) },
              SceneMaterial(SceneTexture(Color.valueOf(1f, 1f, 1f, 0.8f)), AlphaMode.TRANSLUCENT)
                .apply {
                  setUnlit(materialConfig.unlit)
                  // The back faces get a second, translucent white material, so the panel's rear
                  // reads as a pale surface. It skips the initializer and stereoMode.
                  this.setSidedness(MaterialSidedness.BACK_SIDED)
                },
            )
          }
        is EquirectConfigOptions2 -> { config: PanelConfigOptions2, texture: SceneTexture ->
            val materialConfig =
              config.get(MaterialConfigOptions2::class.java) ?: MaterialConfigOptions2()
            // The equirect angles map as horizontalAngle to phiStart, upperVerticalAngle to
            // thetaStart and lowerVerticalAngle to thetaEnd.
            val radius = geo.radius
            val phiStart = geo.horizontalAngle
            val thetaStart = geo.upperVerticalAngle
            val thetaEnd = geo.lowerVerticalAngle
            // No sidedness is set here, unlike the cylinder surface.
            SceneMesh.equirectSurface(
              radius,
              phiStart,
              thetaStart,
              thetaEnd,
              SceneMaterial(
                  materialConfig.overrideTexture ?: texture,
                  materialConfig.alphaMode,
                  materialConfig.panelShader,
                )
                .apply {
                  setUnlit(materialConfig.unlit)
                  materialConfig.stereoMode.let { setStereoMode(it) }
                }
                .also { materialConfig.initializer(it) },
            )
          }
        else -> throw IllegalArgumentException("Unsupported geometry type: $geo")
      }
