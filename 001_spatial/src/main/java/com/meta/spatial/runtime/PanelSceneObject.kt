package com.meta.spatial.runtime

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.panel.ActivityConfigOptions2
import com.meta.spatial.runtime.panel.ContentViewConfigOptions2
import com.meta.spatial.runtime.panel.CylinderConfigOptions2
import com.meta.spatial.runtime.panel.EquirectConfigOptions2
import com.meta.spatial.runtime.panel.GeometryConfigOptions2
import com.meta.spatial.runtime.panel.InputConfigOptions2
import com.meta.spatial.runtime.panel.LayerConfigOptions2
import com.meta.spatial.runtime.panel.LayoutOptions
import com.meta.spatial.runtime.panel.MaterialConfigOptions2
import com.meta.spatial.runtime.panel.PanelConfigOptions2
import com.meta.spatial.runtime.panel.QuadConfigOptions2
import com.meta.spatial.runtime.panel.RenderConfigOptions2
import com.meta.spatial.runtime.panel.ResolutionConfigOptions2
import com.meta.spatial.runtime.panel.StyleConfigOptions2
import com.meta.spatial.runtime.panel.meshCreator
import com.meta.spatial.runtime.panel.onPanelCreation

/**
 * A panel in the scene: a [PanelSurface] to draw into, a [PanelShape] (mesh and optional layer)
 * that shows it, and, when it has content, a [PanelDisplay] that renders a view or an activity into
 * the surface and receives controller input through a [PanelInputListener].
 */
open class PanelSceneObject
private constructor(
    scene: Scene,
    spatialContext: SpatialContext?,
    entity: Entity?,
    config: PanelConfigOptions,
    getView: ((Context) -> View)?,
    intent: Intent?,
) : SceneObject(scene, entity) {
  private var panelSurface: PanelSurface
  private var shape: PanelShape? = null
  private var display: PanelDisplay? = null
  private val panelConfigOptions = config

  /** The shape config the panel is currently built from; see [reshape]. */
  var panelShapeConfig: PanelShapeConfig? = config
    private set

  /** The Android surface the panel content is drawn into. */
  val surface: Surface
    get() = requireNotNull(panelSurface.surface)

  /** The panel's view, when its content is a view. */
  val rootView: View?
    get() = display?.rootView

  /** The compositor layer showing the panel, when it has a layer config. */
  val layer: SceneLayer?
    get() = shape?.layer

  init {
    // The entity's PanelDimensions, when it has one, sizes the panel: width = x, height = y.
    entity?.let { PanelDimensionsOverrides.get(it) }?.let {
      config.width = it.x
      config.height = it.y
    }
    // The deprecated flag asks for a layer with default settings.
    @Suppress("DEPRECATION")
    if (config.enableLayer && config.layerConfig == null) {
      config.layerConfig = LayerConfig()
    }
    panelSurface = createSurface(config.calcLayoutWidthInPx(), config.calcLayoutHeightInPx())
    shape = PanelShape(scene, config, panelSurface, this)
    if (spatialContext != null && (getView != null || intent != null)) {
      display =
          PanelDisplay(
              spatialContext,
              panelSurface,
              config.calcDPI(),
              getView,
              intent,
              config.themeResourceId,
          )
      addInputListener(PanelInputListener(spatialContext, config.clickButtons, scene))
    }
  }

  /** A panel showing the activity [intent] starts. */
  constructor(
      scene: Scene,
      spatialContext: SpatialContext,
      intent: Intent,
      panelEntity: Entity,
      config: PanelConfigOptions,
  ) : this(scene, spatialContext, panelEntity, config, null, intent)

  /** A panel showing the view [rawViewCreator] makes. */
  constructor(
      scene: Scene,
      spatialContext: SpatialContext,
      entity: Entity,
      panelConfigOptions: PanelConfigOptions,
      rawViewCreator: (Context) -> View?,
  ) : this(
      scene,
      spatialContext,
      entity,
      panelConfigOptions,
      { ctx -> requireNotNull(rawViewCreator(ctx)) { "The panel view creator returned no view" } },
      null,
  )

  /** A panel showing [activityClass]. */
  constructor(
      scene: Scene,
      spatialContext: SpatialContext,
      activityClass: Class<*>,
      entity: Entity,
      config: PanelConfigOptions,
  ) : this(scene, spatialContext, entity, config, null, Intent(spatialContext, activityClass))

  /** A panel showing the layout [layoutResourceId]. */
  constructor(
      scene: Scene,
      spatialContext: SpatialContext,
      layoutResourceId: Int,
      panelEntity: Entity,
      config: PanelConfigOptions,
  ) : this(
      scene,
      spatialContext,
      panelEntity,
      config,
      { ctx -> LayoutInflater.from(ctx).inflate(layoutResourceId, null, false) },
      null,
  )

  /** A bare panel: the caller draws into [surface] itself. */
  constructor(
      scene: Scene,
      entity: Entity,
      config: PanelConfigOptions,
  ) : this(scene, null, entity, config, null, null)

  /**
   * A panel from a [PanelConfigOptions2] chain; its [onPanelCreation] callback runs once the panel
   * is built.
   */
  @SpatialSDKExperimentalAPI
  constructor(
      scene: Scene,
      spatialContext: SpatialContext,
      entity: Entity,
      config: PanelConfigOptions2,
  ) : this(
      scene,
      spatialContext,
      entity,
      config.toPanelConfigOptions(),
      (config[LayoutOptions::class.java] as? ContentViewConfigOptions2)?.getView(),
      (config[LayoutOptions::class.java] as? ActivityConfigOptions2)?.getIntent()?.invoke(
          spatialContext),
  ) {
    config.onPanelCreation()?.invoke(this, entity)
  }

  fun surface(): Surface = surface

  fun panelShapeConfig(): PanelShapeConfig? = panelShapeConfig

  fun texture(): SceneTexture? = panelSurface.texture

  fun display(): PanelDisplay? = display

  /** Rebuilds the panel's mesh and layer from [config], keeping its surface and content. */
  fun reshape(config: PanelShapeConfig) {
    val scale = shape?.scale
    shape?.destroy()
    panelShapeConfig = config
    shape = PanelShape(scene, config, panelSurface, this).also { if (scale != null) it.scale = scale }
  }

  /**
   * Gives the panel a surface of [widthInPx]×[heightInPx]; the old surface is released once the
   * content has been drawn at the new size.
   */
  @SpatialSDKExperimentalAPI
  fun resize(widthInPx: Int, heightInPx: Int) {
    val oldSurface = panelSurface
    panelConfigOptions.layoutWidthInPx = widthInPx
    panelConfigOptions.layoutHeightInPx = heightInPx
    panelSurface = createSurface(widthInPx, heightInPx)
    shape?.resize(scene, panelSurface)
    val localDisplay = display
    if (localDisplay != null) {
      localDisplay.resize(
          panelSurface,
          widthInPx,
          heightInPx,
          panelConfigOptions.calcDPI(),
          onResizedContentReady = { oldSurface.destroy() })
    } else {
      oldSurface.destroy()
    }
  }

  /** Replaces the panel mesh with the one [meshCreator] builds around the panel's material. */
  @JvmName("updateSceneMeshWithMaterial")
  fun updateSceneMesh(meshCreator: (material: SceneMaterial) -> SceneMesh) {
    val oldMesh = mesh ?: return
    val material = oldMesh.materials?.firstOrNull() ?: return
    setSceneMesh(meshCreator(material), "panel")
    oldMesh.destroy()
  }

  override fun setScale(scale: Vector3) {
    super.setScale(scale)
    shape?.scale = scale
  }

  override fun resolveInput() {
    display?.resolveInput()
  }

  override fun destroyInternal() {
    display?.destroy()
    display = null
    shape?.destroy()
    shape = null
    super.destroyInternal()
    panelSurface.destroy()
  }

  private fun createSurface(widthInPx: Int, heightInPx: Int): PanelSurface {
    val config = panelConfigOptions
    val layerConfig = config.layerConfig
    return PanelSurface(
        scene,
        widthInPx,
        heightInPx,
        config.mips,
        config.samplerConfig,
        useSwapchain = layerConfig != null,
        useTexture = config.forceSceneTexture,
        fragmentShader = config.effectShader,
        isProtected = layerConfig?.secure ?: false,
    )
  }

  private companion object {
    /** The v1 options a [PanelConfigOptions2] chain stands for; its mesh creator builds the mesh. */
    @OptIn(SpatialSDKExperimentalAPI::class)
    fun PanelConfigOptions2.toPanelConfigOptions(): PanelConfigOptions {
      val options = PanelConfigOptions()
      get(ResolutionConfigOptions2::class.java)?.let {
        options.layoutWidthInPx = it.widthInPx
        options.layoutHeightInPx = it.heightInPx
        options.layoutDpi = it.dpi
      }
      get(RenderConfigOptions2::class.java)?.let {
        options.mips = it.mips
        options.samplerConfig = it.samplerConfig
        options.forceSceneTexture = it.forceSceneTexture
        options.effectShader = it.effectShader
      }
      get(MaterialConfigOptions2::class.java)?.let {
        options.alphaMode = it.alphaMode
        options.panelShader = it.panelShader
        options.unlit = it.unlit
        options.stereoMode = it.stereoMode
      }
      get(StyleConfigOptions2::class.java)?.let {
        options.themeResourceId = it.themeResourceId
        options.enableTransparent = it.enableTransparent
        options.includeGlass = it.includeGlass
      }
      get(InputConfigOptions2::class.java)?.let { options.clickButtons = it.clickButtons }
      options.layerConfig = get(LayerConfigOptions2::class.java)?.layerConfig()
      val geometry = get(GeometryConfigOptions2::class.java)
      when (geometry) {
        is QuadConfigOptions2 -> {
          options.width = geometry.width
          options.height = geometry.height
          options.pivotOffsetWidth = geometry.pivotOffsetWidth
          options.pivotOffsetHeight = geometry.pivotOffsetHeight
        }
        is CylinderConfigOptions2 -> {
          options.radiusForCylinderOrSphere = geometry.radius
          options.width = geometry.width
          options.height = geometry.height
          options.pivotOffsetWidth = geometry.pivotOffsetWidth
          options.pivotOffsetHeight = geometry.pivotOffsetHeight
        }
        is EquirectConfigOptions2 -> {
          options.radiusForCylinderOrSphere = geometry.radius
          options.pivotOffsetWidth = geometry.pivotOffsetWidth
          options.pivotOffsetHeight = geometry.pivotOffsetHeight
        }
      }
      options.panelShapeType = geometry?.shapeType ?: PanelShapeType.QUAD
      val meshCreator = meshCreator()
      options.sceneMeshCreator = { _, texture -> meshCreator(this, texture) }
      return options
    }
  }
}
