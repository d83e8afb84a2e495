package com.meta.spatial.runtime

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.FeatureManager
import com.meta.spatial.core.FrameTiming
import com.meta.spatial.core.LibraryLoader
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialIdsBootstrap
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.TraceUtils
import com.meta.spatial.introspection.DumpFormatter
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.NativeIntrospectionRegistry
import com.meta.spatial.introspection.NodeMetadata
import com.meta.spatial.introspection.Value
import java.io.FileDescriptor
import java.io.PrintWriter
import kotlin.reflect.KClass

/**
 * VrActivity is an augmented [Activity] enabling it to host a VR experience.
 *
 * For a more thorough understanding of VrActivity, refer to the API
 * documentation of its overridable lifecycle functions. These include the
 * following:
 * - [registerRequiredOpenXRExtensions]
 * - [registerFeatures]
 * - [onSceneReady]
 * - [onVRReady]
 * - [onVRPause]
 * - [onHMDMounted]
 * - [onHMDUnmounted]
 * - [onRecenter]
 * - [onSessionStateChanged]
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
open class VrActivity :
    Activity(), Choreographer.FrameCallback, LibraryLoader {

  val spatialContext: SpatialContext
  protected var spatial: SpatialInterface = SpatialInterface()
  val scene: Scene
  private var baseHref: String? = null
  @JvmField val componentManager = ComponentManager()
  @JvmField val systemManager = SystemManager()
  private var featureManager: FeatureManager = FeatureManager(emptyList())

  /**
   * Gets an attached [SpatialFeature], or null if not present.
   */
  fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? {
    return featureManager.tryFindFeature(clazz)
  }

  /**
   * Gets an attached [SpatialFeature].
   */
  fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T {
    return featureManager.findFeature(clazz)
  }

  inline fun <reified T : SpatialFeature> tryFindFeature(): T? =
      tryFindFeature(T::class)

  inline fun <reified T : SpatialFeature> findFeature(): T =
      findFeature(T::class)

  private var isResumed = false
  private var hasReadied = false
  private var isVrActive = false
  private var vrPauseTime: Long = 0
  private var isDestroyed = false
  private val phaseController =
      FramePhaseController(
          object : FramePhaseController.Callbacks {
            override val confirmedFrameRate: Float
              get() = this@VrActivity.scene.getConfirmedFrameRate()

            override val frameTiming: FrameTiming
              get() = this@VrActivity.spatial.getFrameTiming()

            // Once this is false the loop must not continue, even if the re-arm conditions still
            // hold.
            override fun shouldContinueFrameLoop(): Boolean =
                !this@VrActivity.isFinishing && !this@VrActivity.isDestroyed

            // The loop keeps re-arming while resumed or in VR, and for up to 1000 ms after a VR
            // pause. Example: a pause at t=5000 ms still re-arms at 5999 and stops at 6000. Before
            // any pause, `vrPauseTime` is 0, so this term is false.
            override fun shouldRearmFrameLoop(): Boolean =
                this@VrActivity.isResumed ||
                    this@VrActivity.isVrActive ||
                    System.currentTimeMillis() -
                        this@VrActivity.vrPauseTime < TIME_TO_ALLOW_OPENXR_TO_SETTLE

            override fun onSceneTick() {
              // App tick code runs only while resumed. The commit below still runs every frame and
              // passes the resumed state to the runtime.
              if (this@VrActivity.isResumed) {
                TraceUtils.beginSection("onSceneTick")
                try {
                  this@VrActivity.onSceneTick()
                } finally {
                  TraceUtils.endSection()
                }
              }
            }

            override fun commit() {
              this@VrActivity.spatial.tick(
                  this@VrActivity.isResumed,
              )
            }

            override fun postChoreographerFrame() {
              Choreographer.getInstance().postFrameCallback(
                  this@VrActivity,
              )
            }

            override fun removeChoreographerFrame() {
              Choreographer.getInstance().removeFrameCallback(
                  this@VrActivity,
              )
            }

            // Phase sync is offered only when the scene reports the MHE runtime.
            override fun isPhaseSyncSupported(): Boolean =
                this@VrActivity.scene.getRuntimeName() ==
                    GraphicsRuntimeName.MHE
          },
      )

  private var inputManager: InputManager? = null
  private var inputDeviceListener: InputManager.InputDeviceListener? = null

  /**
   * A list of the connected game controller device ids. These ids can be used
   * to query information about the attached InputDevices.
   */
  private val gameControllerDeviceIds = mutableSetOf<Int>()

  private val pinnedControllers =
      mutableMapOf<Int, (MotionEvent?, KeyEvent?) -> Unit>()

  private fun registerGameControllerManagement() {
    inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager?
    inputDeviceListener =
        object : InputManager.InputDeviceListener {
          override fun onInputDeviceAdded(deviceId: Int) {
            val device = InputDevice.getDevice(deviceId)
            // The device can already be gone by the time the callback runs, and then it is not
            // tracked.
            if (device == null) return

            // Track the device if it has gamepad or joystick sources.
            if ((device.sources and InputDevice.SOURCE_GAMEPAD) ==
                InputDevice.SOURCE_GAMEPAD ||
                (device.sources and InputDevice.SOURCE_JOYSTICK) ==
                    InputDevice.SOURCE_JOYSTICK) {
              logger.debugWithContext {
                "Game controller connected" to
                    mapOf(
                        "deviceId" to deviceId,
                        "action" to "added",
                    )
              }
              gameControllerDeviceIds.add(deviceId)
            }
          }

          // Removing first drops a device that no longer reports gamepad or joystick sources, or
          // that has vanished.
          override fun onInputDeviceChanged(deviceId: Int) {
            // When the InputDevice changes, we remove it first and then re-add
            // it if it still has the correct sources.
            gameControllerDeviceIds.remove(deviceId)
            val device = InputDevice.getDevice(deviceId)
            if (device == null) return

            if ((device.sources and InputDevice.SOURCE_GAMEPAD) ==
                InputDevice.SOURCE_GAMEPAD ||
                (device.sources and InputDevice.SOURCE_JOYSTICK) ==
                    InputDevice.SOURCE_JOYSTICK) {
              logger.debugWithContext {
                "Game controller changed" to
                    mapOf(
                        "deviceId" to deviceId,
                        "action" to "changed",
                    )
              }
              gameControllerDeviceIds.add(deviceId)
            }
          }

          override fun onInputDeviceRemoved(deviceId: Int) {
            // Remove the input device from the list if it was attached.
            logger.debugWithContext {
              "Game controller disconnected" to
                  mapOf(
                      "deviceId" to deviceId,
                      "action" to "removed",
                  )
            }
            gameControllerDeviceIds.remove(deviceId)
          }
        }
    // With a null handler, callbacks arrive on the looper of the calling thread, which is the
    // thread running onCreate.
    if (inputManager != null && inputDeviceListener != null) {
      inputManager?.registerInputDeviceListener(inputDeviceListener, null)
    } else {
      logger.error { "InputManager unavailable - game controller input will not work" }
    }
  }

  open fun useVolumes(): Boolean = false

  /**
   * All rendering configuration options related to rendering initialization.
   * Returns by default a configuration with the default render size.
   *
   * @return The rendering configuration
   */
  open fun renderConfiguration(): RenderConfiguration =
      RenderConfiguration()

  /**
   * OpenXR extensions required by the activity. They are passed to the runtime
   * together with the extensions required by the registered features.
   */
  open fun registerRequiredOpenXRExtensions(): List<String> =
      emptyList()

  /**
   * Override the default audio pause mode to control when VR audio is paused
   * and resumed. The default behavior pauses VR audio when the Android activity
   * loses focus (ACTIVITY_FOCUS mode).
   *
   * @return The audio pause mode to use
   */
  open fun audioPauseMode(): AudioPauseMode =
      AudioPauseMode.ACTIVITY_FOCUS

  /**
   * Override to register a list of SystemFeatures to be added to the SpatialSDK.
   * These features are placed before all [registerFeatures].
   *
   * @return List of features to add to the SpatialSDK
   */
  open fun registerSystemFeatures(): List<SpatialFeature> = emptyList()

  /**
   * Override to register a list of Features to be added to the SpatialSDK
   *
   * @return List of features to add to the SpatialSDK
   */
  open fun registerFeatures(): List<SpatialFeature> = emptyList()

  /**
   * This function is called before [onSceneReady]. For setup that requires the
   * scene to be fully initialized, override [onSceneReady].
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    SpatialIdsBootstrap.installIfPresent(this)
    SpatialLogger.execStart(
        "ACTIVITY_CREATE",
        mapOf("activity" to javaClass.simpleName),
    )
    logger.infoWithContext {
      "onCreate started" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          )
    }

    val sdkVersion =
        try {
          val appInfo = packageManager.getApplicationInfo(
              packageName,
              PackageManager.GET_META_DATA,
          )
          val version = appInfo.metaData?.getString("com.meta.spatial.SDK_VERSION")
          if (version == null) {
            logger.warn { "SDK version meta-data not found in merged manifest" }
            "unknown"
          } else {
            version
          }
        } catch (e: PackageManager.NameNotFoundException) {
          logger.error(e) {
            "Failed to read application info for SDK version" to
                mapOf("packageName" to packageName)
          }
          "unknown"
        }
    Log.i(TAG, "Spatial SDK Version: $sdkVersion")

    // System features always come before user features, and that order is what the feature manager
    // sees.
    val features = registerSystemFeatures() + registerFeatures()
    featureManager = FeatureManager(features)
    featureManager.attach(this)

    // The native library is loaded after features attach but before their pre-runtime hook, before
    // `super.onCreate` and before `spatial.create()`.
    loadLibrary("MetaSpatialSDK")

    // Features get this hook before the platform `onCreate` and before the runtime exists.
    featureManager.preRuntimeOnCreate(savedInstanceState)
    super.onCreate(savedInstanceState)

    // This is released in `destroyVrResources()`, or just below if any step of create throws, so a
    // failed create never keeps the guard held.
    VrActivityProcessGuard.acquire(this)
    var createSucceeded = false
    try {
      registerGameControllerManagement()
      spatial.create()

      // These are lambdas, so each value is read when asked for. A `setBaseHref` call after create
      // still takes effect.
      EntityContext.getDataModel = { spatial.dataModel }
      EntityContext.getComponentManager = { componentManager }
      EntityContext.getSystemManager = { systemManager }
      // The trailing slash makes relative paths resolve inside the directory. Without a base href,
      // the app's cache directory is used.
      EntityContext.getBaseHref = {
        if (baseHref != null) {
          Uri.parse("file://$baseHref/")
        } else {
          val rootPath = applicationContext.cacheDir.canonicalPath
          Uri.parse("file://$rootPath/")
        }
      }

      // Activity extensions come first, then each feature's in feature order. Duplicates are
      // passed through as is.
      val additionalOpenXRExtensions =
          registerRequiredOpenXRExtensions() +
              featureManager.features.flatMap { it.registerRequiredOpenXRExtensions() }
      val renderConfig = renderConfiguration()
      spatial.init(
          this,
          useVolumes(),
          renderConfig.suggestRenderSizeScale,
          additionalOpenXRExtensions,
      )
      // This is a static slot, so the most recently created activity's interface is the one used.
      SceneAudioAsset.spatialInterface = spatial
      systemManager.associateScene(scene)

      featureManager.onCreate(componentManager, systemManager, savedInstanceState)

      createSucceeded = true
    } finally {
      if (!createSucceeded) {
        VrActivityProcessGuard.release(this)
      }
    }
  }

  public override fun onStart() {
    logger.infoWithContext {
      "onStart" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
              "isChangingConfigurations" to isChangingConfigurations,
          )
    }
    super.onStart()
    featureManager.onStart()
  }

  private fun scheduleFrame() {
    phaseController.start()
  }

  public override fun onResume() {
    logger.infoWithContext {
      "onResume" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
              "hasReadied" to hasReadied,
          )
    }
    super.onResume()

    // This runs once, before `isResumed` is set and before the first frame is scheduled. The flag
    // is set after the call, so if `onSceneReady` throws, the next resume calls it again.
    if (!hasReadied) {
      onSceneReady()
      hasReadied = true
    }
    isResumed = true
    // With OPENXR_FOCUS, audio follows the session state instead, in `onSessionStateChanged`.
    if (audioPauseMode() == AudioPauseMode.ACTIVITY_FOCUS) {
      scene.setAudioFocused(true)
    }
    featureManager.onResume()
    scheduleFrame()
  }

  override fun loadLibrary(name: String) {
    System.loadLibrary(name)
  }

  public override fun onPostResume() {
    logger.infoWithContext {
      "onPostResume" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          )
    }
    super.onPostResume()
    // Systems are re-sorted on every post-resume, after features have had their resume hook.
    systemManager.sortSystems()

    SpatialLogger.execFinish(
        "ACTIVITY_CREATE",
        mapOf("activity" to javaClass.simpleName),
    )
  }

  /**
   * Called once, on the first [onResume] of the activity. If your setup
   * requires access to the scene, you should do it here.
   */
  open fun onSceneReady() {
    SpatialLogger.execStart(
        "SCENE_READY",
        mapOf("activity" to javaClass.simpleName),
    )
    featureManager.onSceneReady()
    SpatialLogger.execFinish(
        "SCENE_READY",
        mapOf("activity" to javaClass.simpleName),
    )
  }

  /** This is called on every scene tick while the activity is resumed. */
  open fun onSceneTick() {}

  /**
   * [onVRReady] is triggered when the [Activity] enters VR mode.
   */
  open fun onVRReady() {
    isVrActive = true
    SpatialLogger.execFinish(
        "VR_READY",
        mapOf("activity" to javaClass.simpleName),
    )
    logger.infoWithContext {
      "VR session ready - entering immersive mode" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          )
    }
    featureManager.onVRReady()
  }

  /**
   * Reports when an [Activity] no longer has access to the immersive VR
   * rendering APIs.
   */
  open fun onVRPause() {
    logger.infoWithContext {
      "VR session paused - exiting immersive mode" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          )
    }
    featureManager.onVRPause()
    // The pause time is recorded before the flag is cleared, so the frame loop never sees VR
    // inactive together with an old pause time.
    vrPauseTime = System.currentTimeMillis()
    isVrActive = false
  }

  /**
   * [onRecenter] is called each time a new forward direction is set.
   *
   * @param isUserInitiated is true if the recenter occurred because the user
   *   interacted with a control, false otherwise
   */
  open fun onRecenter(isUserInitiated: Boolean) {
    logger.infoWithContext {
      "Recenter event" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isUserInitiated" to isUserInitiated,
              "isFinishing" to isFinishing,
          )
    }
  }

  /**
   * Entry point for native OpenXR session state changes; forwards the state to
   * [onSessionStateChanged].
   */
  @DoNotStrip open fun internalOnSessionStateChanged(stateValue: Int) {
    val state = SessionState.fromValue(stateValue)
    onSessionStateChanged(state)
  }

  private var lastSessionState = SessionState.UNKNOWN

  /**
   * Override [onSessionStateChanged] to receive an event when the session state
   * changes
   */
  open fun onSessionStateChanged(state: SessionState) {
    logger.infoWithContext {
      "OpenXR session state changed" to
          mapOf(
              "newState" to state.name,
              "previousState" to lastSessionState.name,
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          )
    }
    // Only transitions into or out of FOCUSED change audio. Example: FOCUSED→VISIBLE mutes,
    // VISIBLE→SYNCHRONIZED changes nothing.
    if (audioPauseMode() == AudioPauseMode.OPENXR_FOCUS) {
      val wasFocused = lastSessionState == SessionState.FOCUSED
      val isFocused = state == SessionState.FOCUSED
      if (wasFocused && !isFocused) {
        scene.setAudioFocused(false)
      } else if (!wasFocused && isFocused) {
        scene.setAudioFocused(true)
      }
    }
    // This is updated in every audio mode, so the previous state stays correct whichever mode is
    // active.
    lastSessionState = state
  }

  /**
   * Called when the user mounts the HMD.
   */
  open fun onHMDMounted() {
    logger.infoWithContext {
      "HMD mounted - user wearing headset" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          )
    }
  }

  /**
   * Called when the user unmounts the HMD.
   */
  open fun onHMDUnmounted() {
    logger.infoWithContext {
      "HMD unmounted - user removed headset" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          )
    }
  }

  /**
   * Helper function for running a Runnable on the main thread
   */
  fun runOnMainThread(runnable: Runnable) {
    // On the main thread the runnable runs at once. From any other thread it is posted and runs
    // later.
    if (Looper.getMainLooper().thread == Thread.currentThread()) {
      runnable.run()
    } else {
      Handler(Looper.getMainLooper()).post(runnable)
    }
  }

  /**
   * [Choreographer.FrameCallback] method that drives the frame loop through the
   * frame phase controller.
   */
  override fun doFrame(frameTimeNanos: Long) {
    TraceUtils.beginSection("doFrame")
    try {
      phaseController.onFrame(frameTimeNanos)
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * This is called when the spatial runtime is shutting down, before its
   * resources are released.
   */
  open fun onSpatialShutdown() {
    logger.infoWithContext {
      "Spatial shutdown initiated" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          )
    }
  }

  /**
   * This may be reached from onPause, onStop and onDestroy. The flag is set first, so only the
   * first call tears down, and a reentrant call returns at once.
   */
  private fun destroyVrResources() {
    if (isDestroyed) {
      return
    }
    isDestroyed = true
    logger.infoWithContext {
      "Destroying VR resources" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          )
    }
    // The frame loop stops first, so no tick or commit reaches a runtime that is being torn down.
    // The shutdown hooks run while systems and the runtime still exist.
    phaseController.stop()
    onSpatialShutdown()
    featureManager.onSpatialShutdown()
    systemManager.destroy()
    try {
      spatial.destroy()
      if (spatial.isDataModelInitialized()) {
        getDataModel().destroy()
      }
    } finally {
      // The guard is released even if the runtime or data model destroy throws.
      VrActivityProcessGuard.release(this)
    }
  }

  public override fun onPause() {
    logger.infoWithContext {
      "onPause" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
              "isChangingConfigurations" to isChangingConfigurations,
              "audioPauseMode" to audioPauseMode().name,
          )
    }
    super.onPause()
    isResumed = false
    if (audioPauseMode() == AudioPauseMode.ACTIVITY_FOCUS) {
      scene.setAudioFocused(false)
    }
    // Once torn down, features no longer get pause or stop hooks.
    if (!isDestroyed) {
      featureManager.onPauseActivity()
    }
    // A finishing activity tears down here already. Later onStop and onDestroy then skip their
    // feature hooks, because `isDestroyed` is true.
    if (isFinishing) {
      destroyVrResources()
    }
  }

  public override fun onStop() {
    logger.infoWithContext {
      "onStop" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
          )
    }
    super.onStop()
    if (!isDestroyed) {
      featureManager.onStopActivity()
    }
    if (isFinishing) {
      destroyVrResources()
    }
  }

  override fun onDestroy() {
    logger.infoWithContext {
      "onDestroy" to
          mapOf(
              "activity" to javaClass.simpleName,
              "isFinishing" to isFinishing,
              "wasDestroyed" to isDestroyed,
          )
    }
    // Feature `onDestroy` is skipped when teardown already happened in onPause or onStop.
    if (!isDestroyed) {
      featureManager.onDestroy()
    }
    destroyVrResources()
    inputDeviceListener?.let { inputManager?.unregisterInputDeviceListener(it) }
    super.onDestroy()
  }

  override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
    // Events from a tracked controller are consumed even when no handler is pinned to it.
    if (gameControllerDeviceIds.contains(event.deviceId)) {
      pinnedControllers[event.deviceId]?.invoke(event, null)
      return true
    }
    return super.dispatchGenericMotionEvent(event)
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (gameControllerDeviceIds.contains(event.deviceId)) {
      pinnedControllers[event.deviceId]?.invoke(null, event)
      return true
    }
    return super.dispatchKeyEvent(event)
  }

  /**
   * Returns a set of game controller device ids that are connected.
   */
  fun getGameControllerDeviceIds(): Set<Int> = gameControllerDeviceIds

  /**
   * Pin a game controller to a function that will handle the input events from
   * it. The provided function will be triggered every time the android activity
   * receives input from that controller.
   */
  fun pinGameController(
      deviceId: Int,
      func: (MotionEvent?, KeyEvent?) -> Unit,
  ) {
    // A pin for a device that is not tracked right now is ignored. Removing a device does not
    // unpin it, so if it is added again with the same id, its handler is used again.
    if (gameControllerDeviceIds.contains(deviceId)) {
      pinnedControllers[deviceId] = func
    }
  }

  /**
   * Unpin a previously pinned game controller.
   */
  fun unpinGameController(deviceId: Int) {
    pinnedControllers.remove(deviceId)
  }

  open fun setBaseHref(baseHref: String) {
    this.baseHref = baseHref
  }

  /**
   * Return the current data model.
   */
  fun getDataModel(): DataModel = spatial.dataModel

  /**
   * Returns the instance of the scene associated with the current activity.
   */
  fun getSceneObject(): Scene = scene

  /**
   * Returns the instance of the component manager associated with the current
   * activity.
   */
  fun getComponentManager(): ComponentManager = componentManager

  /**
   * Returns the instance of the system manager associated with the current
   * activity.
   */
  fun getSystemManager(): SystemManager = systemManager

  open override fun dump(
      prefix: String,
      fd: FileDescriptor?,
      writer: PrintWriter,
      args: Array<String>?,
  ) {
    super.dump(prefix, fd, writer, args)
    var prefixArg: String = "/"
    var mode: String = "text"
    if (args != null) {
      // Flags may appear in any order, and the last one of each kind wins. Example: `--list --json
      // /scene` gives JSON output under `/scene`.
      for (a in args) {
        when {
          a == "--json" -> mode = "json"
          a == "--list" -> mode = "list"
          a.startsWith("/") -> prefixArg = a
        }
      }
    }
    writer.println("${prefix}[Aether Introspection] prefix=$prefixArg mode=$mode")
    // When mode == "list" only metadata is emitted, so the snapshot is skipped.
    val snap: Map<String, Value> = if (mode == "list") emptyMap() else mergedSnapshot(prefixArg, writer, prefix)
    val md: List<NodeMetadata> = mergedMetadata(prefixArg, writer, prefix)
    when (mode) {
      "json" -> writer.println(DumpFormatter.formatJson(snap, md))
      "list" -> writer.println(DumpFormatter.formatListing(md))
      else -> writer.println(DumpFormatter.formatText(snap, md))
    }
  }

  private fun mergedSnapshot(
      prefix: String,
      writer: PrintWriter,
      indent: String,
  ): Map<String, Value> {
    // Insertion order is kept: Kotlin entries first, then native entries, in registry order.
    val merged = LinkedHashMap<String, Value>()
    merged.putAll(IntrospectionRegistry.snapshot(prefix))
    val nativeRaw: Array<String> = try {
      NativeIntrospectionRegistry.nativeSnapshot(prefix)
    } catch (e: UnsatisfiedLinkError) {
      return merged
    }
    for (entry in nativeRaw) {
      // Entries that fail to decode are skipped and not reported.
      val decoded = NativeIntrospectionRegistry.decodeValue(entry) ?: continue
      val (path, value) = decoded
      // On a path clash the Kotlin value is kept and a warning is written to the dump.
      if (path in merged) {
        writer.println(
            "${indent}[Aether Introspection] WARNING: path '$path' registered in both Kotlin and C++ registries; Kotlin value wins.",
        )
      } else {
        merged[path] = value
      }
    }
    return merged
  }

  private fun mergedMetadata(
      prefix: String,
      writer: PrintWriter,
      indent: String,
  ): List<NodeMetadata> {
    // The same merge rules as the snapshot apply: Kotlin first, Kotlin wins on a clash,
    // undecodable entries are dropped.
    val merged = LinkedHashMap<String, NodeMetadata>()
    for (m in IntrospectionRegistry.list(prefix)) {
      merged[m.path] = m
    }
    val nativeRaw: Array<String> = try {
      NativeIntrospectionRegistry.nativeList(prefix)
    } catch (e: UnsatisfiedLinkError) {
      return merged.values.toList()
    }
    for (entry in nativeRaw) {
      val m = NativeIntrospectionRegistry.decodeMetadata(entry) ?: continue
      if (m.path in merged) {
        writer.println(
            "${indent}[Aether Introspection] WARNING: path '${m.path}' registered in both Kotlin and C++ registries; Kotlin metadata wins.",
        )
      } else {
        merged[m.path] = m
      }
    }
    return merged.values.toList()
  }

  companion object {
    private val logger = SpatialLogger.scoped(
        SpatialLogger.Category.LIFECYCLE,
        "VrActivity",
    )
    private const val TAG = "VrActivity[j]"
    private const val TIME_TO_ALLOW_OPENXR_TO_SETTLE = 1000L // 1 second
  }

  /**
   * Kotlin runs property initializers and init blocks in declaration order, so `spatial` is
   * already set here. The context and the scene are bound to this one `SpatialInterface`;
   * assigning a new one to `spatial` later does not rebind them.
   */
  init {
    spatialContext = SpatialContext(this, spatial)
    this.scene = Scene(spatial)
  }
}
