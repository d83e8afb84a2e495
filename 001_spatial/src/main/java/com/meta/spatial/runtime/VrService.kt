package com.meta.spatial.runtime

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.view.Choreographer
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.FeatureManager
import com.meta.spatial.core.FrameTiming
import com.meta.spatial.core.LibraryLoader
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.TraceUtils
import kotlin.reflect.KClass

/**
 * VrService is the [Service] twin of [VrActivity]: it hosts a VR experience from a service. The
 * runtime is created in [onCreate], the scene ticks on every frame while the service lives, and
 * everything is torn down in [onDestroy]. Features get the service hooks ([onStartCommand],
 * [onBind], [onRebind], [onUnbind]) instead of the activity ones.
 */
open class VrService : Service(), Choreographer.FrameCallback, LibraryLoader {
  val spatialContext: SpatialContext
  protected var spatial: SpatialInterface = SpatialInterface()
  val scene: Scene
  val componentManager = ComponentManager()
  val systemManager = SystemManager()
  private var featureManager: FeatureManager = FeatureManager(emptyList())
  private var isRunning = false
  private var isDestroyed = false

  /** The data model of the runtime; available from [onCreate] on. */
  val dataModel: DataModel
    get() = spatial.dataModel

  /** Gets an attached [SpatialFeature], or null if not present. */
  fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? =
      featureManager.tryFindFeature(clazz)

  /** Gets an attached [SpatialFeature]. */
  fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T = featureManager.findFeature(clazz)

  inline fun <reified T : SpatialFeature> tryFindFeature(): T? = tryFindFeature(T::class)

  inline fun <reified T : SpatialFeature> findFeature(): T = findFeature(T::class)

  private val phaseController =
      FramePhaseController(
          object : FramePhaseController.Callbacks {
            override val confirmedFrameRate: Float
              get() = this@VrService.scene.getConfirmedFrameRate()

            override val frameTiming: FrameTiming
              get() = this@VrService.spatial.getFrameTiming()

            override fun shouldContinueFrameLoop(): Boolean = !this@VrService.isDestroyed

            override fun shouldRearmFrameLoop(): Boolean = this@VrService.isRunning

            override fun onSceneTick() {
              TraceUtils.beginSection("onSceneTick")
              try {
                this@VrService.onSceneTick()
              } finally {
                TraceUtils.endSection()
              }
            }

            override fun commit() {
              this@VrService.spatial.tick(this@VrService.isRunning)
            }

            override fun postChoreographerFrame() {
              Choreographer.getInstance().postFrameCallback(this@VrService)
            }

            override fun removeChoreographerFrame() {
              Choreographer.getInstance().removeFrameCallback(this@VrService)
            }

            override fun isPhaseSyncSupported(): Boolean =
                this@VrService.scene.getRuntimeName() == GraphicsRuntimeName.MHE
          })

  open fun useVolumes(): Boolean = false

  /** All rendering configuration options related to rendering initialization. */
  open fun renderConfiguration(): RenderConfiguration = RenderConfiguration()

  /** OpenXR extensions required by the service, passed with those of the registered features. */
  open fun registerRequiredOpenXRExtensions(): List<String> = emptyList()

  /** Features placed before all [registerFeatures]. */
  open fun registerSystemFeatures(): List<SpatialFeature> = emptyList()

  /** Features to be added to the SpatialSDK. */
  open fun registerFeatures(): List<SpatialFeature> = emptyList()

  override fun onCreate() {
    logger.info { "onCreate started" }
    super.onCreate()
    featureManager = FeatureManager(registerSystemFeatures() + registerFeatures())
    featureManager.attach(this)
    loadLibrary("MetaSpatialSDK")
    featureManager.preRuntimeOnCreate(null)

    spatial.create()
    EntityContext.getDataModel = { spatial.dataModel }
    EntityContext.getComponentManager = { componentManager }
    EntityContext.getSystemManager = { systemManager }
    EntityContext.getBaseHref = { Uri.parse("file://${applicationContext.cacheDir.canonicalPath}/") }
    spatial.init(
        this,
        useVolumes(),
        renderConfiguration().suggestRenderSizeScale,
        registerRequiredOpenXRExtensions() +
            featureManager.features.flatMap { it.registerRequiredOpenXRExtensions() },
    )
    SceneAudioAsset.spatialInterface = spatial
    systemManager.associateScene(scene)
    featureManager.onCreate(componentManager, systemManager, null)

    // A service has no resume; the scene is ready and the frame loop starts once created.
    onSceneReady()
    isRunning = true
    scene.setAudioFocused(true)
    systemManager.sortSystems()
    phaseController.start()
  }

  /** Called once at the end of [onCreate]; setup that needs the scene goes here. */
  open fun onSceneReady() {
    featureManager.onSceneReady()
  }

  /** This is called on every scene tick while the service runs. */
  open fun onSceneTick() {}

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    return intent?.let { featureManager.onStartCommand(it, flags, startId) }
        ?: super.onStartCommand(intent, flags, startId)
  }

  override fun onBind(intent: Intent): IBinder? = featureManager.finishRuntimeOnBind(intent)

  override fun onRebind(intent: Intent) {
    featureManager.finishRuntimeOnRebind(intent)
  }

  override fun onUnbind(intent: Intent): Boolean =
      featureManager.finishRuntimeOnUnbind(intent) ?: super.onUnbind(intent)

  override fun loadLibrary(name: String) {
    System.loadLibrary(name)
  }

  /** Native up-call: the service entered VR mode. */
  @DoNotStrip
  open fun onVRReady() {
    featureManager.onVRReady()
  }

  /** Native up-call: the service no longer has access to the immersive rendering APIs. */
  @DoNotStrip
  open fun onVRPause() {
    featureManager.onVRPause()
  }

  override fun doFrame(frameTimeNanos: Long) {
    TraceUtils.beginSection("doFrame")
    try {
      phaseController.onFrame(frameTimeNanos)
    } finally {
      TraceUtils.endSection()
    }
  }

  /** Called when the spatial runtime is shutting down, before its resources are released. */
  open fun onSpatialShutdown() {}

  override fun onDestroy() {
    logger.info { "onDestroy" }
    if (!isDestroyed) {
      isDestroyed = true
      isRunning = false
      phaseController.stop()
      featureManager.onDestroy()
      onSpatialShutdown()
      featureManager.onSpatialShutdown()
      systemManager.destroy()
      spatial.destroy()
      if (spatial.isDataModelInitialized()) {
        dataModel.destroy()
      }
    }
    super.onDestroy()
  }

  companion object {
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.LIFECYCLE, "VrService")
  }

  init {
    spatialContext = SpatialContext(this, spatial)
    scene = Scene(spatial)
  }
}
