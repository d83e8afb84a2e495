package com.meta.spatial.physics

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import kotlin.reflect.KClass

/**
 * PhysicsFeature implements the physics systems and components to allow the native physics
 * library to update the Entities in the scene each frame
 *
 * @param spatial the [SpatialInterface] the feature works with
 * @param useGrabbablePhysics by default the feature comes with the ability to interact with
 *   grabbable entities
 * @param worldBounds optional parameter used to handle physics objects outside of the given range
 * @param gravity optional parameter used to set the gravity of the world
 */
@DoNotStripNative
public class PhysicsFeature(
    public val spatial: SpatialInterface,
    public val useGrabbablePhysics: Boolean = true,
    private val worldBounds: PhysicsWorldBounds? = null,
    private var gravity: Vector3 = Vector3(0f, -10f, 0f),
) : SpatialFeature {
  private val physicsBridge_: PhysicsBridge

  init {
    // The native library is loaded before the bridge exists, so no native call can come first.
    loadLibrary("MetaSpatialSDKPhysics")
    physicsBridge_ = PhysicsBridge(spatial)
  }

  /**
   * Initializes the native physics library
   *
   * @suppress
   */
  private external fun nativeInit(h: Long)

  override fun lateSystemsToRegister(): List<SystemBase> {
    // These three are always registered, in this order. The optional systems are appended after
    // them.
    val stepLateSystemsToRegister =
        listOf<SystemBase>(
            PhysicsCreationSystem(physicsBridge_),
            TickUpdatePhysicsStateSystem(physicsBridge_),
            TickPhysicsSystem(physicsBridge_),
        )
    return buildList {
          addAll(stepLateSystemsToRegister)
          if (useGrabbablePhysics) {
            add(GrabbablePhysicsSystem())
          }
          if (worldBounds != null) {
            add(PhysicsOutOfBoundsSystem(worldBounds))
          }
        }
        .toList()
  }

  override fun systemsToRegister(): List<SystemBase> {
    val retList = mutableListOf<SystemBase>()
    // This system is registered with the regular systems, not the late ones.
    retList.add(UpdateCallbackEntitiesSystem(spatial.appPtr_))
    return retList.toList()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // nativeInit runs before setGravity, so the constructor gravity (default 0, -10, 0) is applied
    // after native setup.
    nativeInit(spatial.appPtr_)
    setGravity(gravity)
  }

  override fun componentsToRegister(): List<ComponentRegistration> {
    return PhysicsComponentRegistrations.all()
  }

  /**
   * Used to set the gravity of the physics world
   *
   * @param gravity Vector used to set the gravity
   */
  public fun setGravity(gravity: Vector3) {
    // The native world is updated first. getGravity reports the cached field.
    physicsBridge_.setGravity(gravity.x, gravity.y, gravity.z)
    this.gravity = gravity
  }

  /**
   * Returns a copy of the scene's gravity vector
   *
   * @return a copy of the gravity vector
   */
  public fun getGravity(): Vector3 {
    // Builds a new Vector3 so callers never share the stored instance.
    return Vector3(gravity.x, gravity.y, gravity.z)
  }

  /**
   * Enables or disables the drawing of physics debug lines
   *
   * @param enabled true to enable debug line rendering
   */
  public fun enablePhysicsDebugLines(enabled: Boolean) {
    physicsBridge_.enablePhysicsDebugLines(enabled)
  }
}
