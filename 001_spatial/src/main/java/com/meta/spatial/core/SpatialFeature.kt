package com.meta.spatial.core

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import kotlin.reflect.KClass

/**
 * A feature within a Spatial application. These supply various functionality to the app.
 *
 * Applications can implement their own features which have a more application-specific purpose.
 *
 * Features declare the other features they depend on through [getDependencies].
 */
public interface SpatialFeature {
  /**
   * Define the [SpatialFeature]s which this [SpatialFeature] depends on.
   *
   * @return A list of [SpatialFeature] classes that this [SpatialFeature] depends on.
   */
  public fun getDependencies(): List<KClass<out SpatialFeature>> = emptyList()

  /**
   * The [SystemBase] classes involved in implementing this feature
   *
   * @return a list of the [SystemBase] instances that should be registered.
   */
  public fun systemsToRegister(): List<SystemBase> = emptyList()

  /**
   * Systems involved in implementing this feature that require registration early in the runtime
   * lifecycle.
   *
   * @return a list of the [SystemBase] instances that should be registered early.
   */
  public fun earlySystemsToRegister(): List<SystemBase> = emptyList()

  /**
   * Systems involved in implementing this feature that require registration late in the lifecycle.
   *
   * @return a list of the [SystemBase] instances that should be registered late.
   */
  public fun lateSystemsToRegister(): List<SystemBase> = emptyList()

  /** [ComponentRegistration]s that hold the components required for this Feature. */
  public fun componentsToRegister(): List<ComponentRegistration> = emptyList()

  /**
   * OpenXR extensionNames which are required in order for this feature to run.
   *
   * @return A list of OpenXR extensionNames that the App cannot run without.
   */
  public fun registerRequiredOpenXRExtensions(): List<String> = emptyList()

  /**
   * Called when the feature is attached.
   *
   * @param libraryLoader the library loader
   */
  public fun onAttach(libraryLoader: LibraryLoader) {}

  /**
   * Called to load a library.
   *
   * @param libName The name of the library to load.
   */
  public fun loadLibrary(libName: String) {
    // The default loads through the platform loader and does not use the LibraryLoader given to
    // onAttach. Override it to load another way. libName is the bare name, so "foo" loads
    // libfoo.so. A library that cannot be found throws UnsatisfiedLinkError.
    System.loadLibrary(libName)
  }

  /**
   * Called before the runtime is created.
   *
   * @param savedInstanceState The saved instance state, or null if none exists.
   */
  public fun preRuntimeOnCreate(savedInstanceState: Bundle?): Unit = Unit

  /**
   * Called when the activity is creating.
   *
   * @param savedInstanceState The saved instance state, or null if none exists.
   */
  public fun onCreate(savedInstanceState: Bundle?): Unit = Unit

  /** Called when the scene is ready for interactions. */
  public fun onSceneReady(): Unit = Unit

  /** Called when the activity is starting. */
  public fun onStart(): Unit = Unit

  /** Called when the activity is resuming. */
  public fun onResume(): Unit = Unit

  /** Called to provide advance notice of a spatial platform shutdown. */
  public fun onSpatialShutdown(): Unit = Unit

  /** Called when the activity is pausing. */
  public fun onPauseActivity(): Unit = Unit

  /** Called when the activity is stopping. */
  public fun onStopActivity(): Unit = Unit

  /** Called when the activity is being destroyed. */
  public fun onDestroy(): Unit = Unit

  /** In VR, called when the VR runtime is ready. */
  public fun onVRReady(): Unit = Unit

  /** In VR, called when the VR runtime is paused. */
  public fun onVRPause(): Unit = Unit

  /**
   * Called when the service is started.
   *
   * @param intent The intent that started the service.
   * @param flags Additional data about the start request.
   * @param startId A unique integer representing this specific request to start.
   * @return The start mode for the service.
   */
  public fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int? = null

  /**
   * Called when a client binds to the service.
   *
   * @param intent The intent that was used for binding.
   * @return The IBinder for the service.
   */
  public fun finishRuntimeOnBind(intent: Intent): IBinder? = null

  /**
   * Called when a client rebinds to the service.
   *
   * @param intent The intent that was used for rebinding.
   */
  public fun finishRuntimeOnRebind(intent: Intent): Unit = Unit

  /**
   * Called when a client unbinds from the service.
   *
   * @param intent The intent that was used for unbinding.
   * @return Whether the service should be stopped when no clients are bound.
   */
  public fun finishRuntimeOnUnbind(intent: Intent): Boolean? = null
}
