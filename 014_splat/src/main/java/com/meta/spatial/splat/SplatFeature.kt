/*
 * Plugs splats into the spatial runtime: building the feature loads the native splat library, then
 * it supplies SplatSystem and the Splat component, and at creation moves scale handling from
 * ScaleSystem to TickTransformSystem.
 */
package com.meta.spatial.splat

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.SendRate
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemManager
import com.meta.spatial.toolkit.ScaleSystem
import com.meta.spatial.toolkit.TickTransformSystem
import kotlin.reflect.KClass

@DoNotStripNative
@SpatialSDKExperimentalSplatAPI
class SplatFeature(val context: SpatialContext, val systemManager: SystemManager) :
    SpatialFeature {

  init {
    // Load the Spatial SDK Splat library.
    loadLibrary("MetaSpatialSDKSplat")
  }

  override fun systemsToRegister(): List<SystemBase> {
    return listOf(SplatSystem(context))
  }

  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    // Scale is enabled here only if TickTransformSystem is registered; ScaleSystem is removed
    // either way.
    systemManager.tryFindSystem<TickTransformSystem>()?.apply {
      applyScale = true
    }
    systemManager.unregisterSystem<ScaleSystem>()
  }

  override fun componentsToRegister(): List<ComponentRegistration> {
    // This is the same registration that ComponentRegistrations.all builds.
    return listOf(ComponentRegistration(Splat::class, Splat.Companion, SendRate.DEFAULT))
  }
}
