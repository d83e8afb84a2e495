/*
 * Fans out activity and service callbacks to an ordered list of features, calling each one in list
 * order. Each feature call sits in its own named trace section, nested inside a section for the
 * whole dispatch. onCreate must run first in its flow: it checks for duplicate features and
 * missing dependencies, then for each feature registers its components and systems before calling
 * that feature's onCreate. Callbacks that return a value (bind and unbind, plus start command)
 * stop at the first feature that gives a non-null answer. Lookups match a feature by its exact
 * runtime class.
 */
package com.meta.spatial.core

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.meta.spatial.core.TraceUtils.beginSection
import com.meta.spatial.core.TraceUtils.endSection
import kotlin.reflect.KClass

class FeatureManager(val features: List<SpatialFeature>) {
  fun attach(libraryLoader: LibraryLoader) {
    features.forEach { it.onAttach(libraryLoader) }
  }

  fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? {
    // Matching uses class equality, so asking for a supertype or interface finds nothing even if a
    // subclass instance is registered; the unchecked cast holds because the classes are equal.
    return features.firstOrNull { it::class == clazz } as T?
  }

  /**
   * Unlike tryFindFeature, a feature that is not registered is an error here, thrown as a plain
   * Exception.
   */
  fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T {
    return tryFindFeature(clazz)
        ?: throw Exception(
            "${clazz.simpleName} is not registered with the Feature. Please make sure you have added it to the FeatureManager"
        )
  }

  /**
   * Reified forms let callers write findFeature<Foo>() instead of passing Foo::class.
   */
  inline fun <reified T : SpatialFeature> tryFindFeature(): T? {
    return tryFindFeature(T::class)
  }

  inline fun <reified T : SpatialFeature> findFeature(): T {
    return findFeature(T::class)
  }

  fun preRuntimeOnCreate(savedInstanceState: Bundle?) {
    features.forEach { it.preRuntimeOnCreate(savedInstanceState) }
  }

  fun onCreate(
      componentManager: ComponentManager,
      systemManager: SystemManager,
      savedInstanceState: Bundle?,
  ) {
    // Each beginSection is paired with endSection in a finally, so trace sections stay balanced
    // when a feature throws; the exception still propagates and later features are skipped.
    beginSection("FeatureManager onCreate")
    try {
      // Validation runs before any registration, so a bad feature list fails before any component
      // or system is registered.
      checkFeatureDependencies(features)

      features.forEach {
        beginSection(it.javaClass.simpleName + " Register")
        try {
          // A feature's components are registered before its systems and before its own onCreate,
          // but features later in the list are not yet registered when an earlier feature's
          // onCreate runs.
          registerComponents(componentManager, it)
          registerSystems(systemManager, it)
        } finally {
          endSection()
        }
        beginSection(it.javaClass.simpleName + " OnCreate")
        try {
          it.onCreate(savedInstanceState)
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  fun onSceneReady() {
    beginSection("FeatureManager onSceneReady")
    try {
      features.forEach {
        beginSection(it.javaClass.simpleName + " onSceneReady")
        try {
          it.onSceneReady()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  fun onStart() {
    beginSection("FeatureManager onStart")
    try {
      features.forEach {
        beginSection(it.javaClass.simpleName + " onStart")
        try {
          it.onStart()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  fun onResume() {
    beginSection("FeatureManager onResume")
    try {
      features.forEach {
        beginSection(it.javaClass.simpleName + " onResume")
        try {
          it.onResume()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  fun onSpatialShutdown() {
    beginSection("FeatureManager onSpatialShutdown")
    try {
      features.forEach {
        beginSection(it.javaClass.simpleName + " onSpatialShutdown")
        try {
          it.onSpatialShutdown()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  fun onPauseActivity() {
    beginSection("FeatureManager onPauseActivity")
    try {
      features.forEach {
        beginSection(it.javaClass.simpleName + " onPauseActivity")
        try {
          it.onPauseActivity()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  fun onStopActivity() {
    beginSection("FeatureManager onStopActivity")
    try {
      features.forEach {
        beginSection(it.javaClass.simpleName + " onStopActivity")
        try {
          it.onStopActivity()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  fun onDestroy() {
    beginSection("FeatureManager onDestroy")
    try {
      features.forEach {
        beginSection(it.javaClass.simpleName + " onDestroy")
        try {
          it.onDestroy()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  fun onVRReady() {
    beginSection("FeatureManager onVRReady")
    try {
      features.forEach {
        beginSection(it.javaClass.simpleName + " onVRReady")
        try {
          it.onVRReady()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  fun onVRPause() {
    beginSection("FeatureManager onVRPause")
    try {
      features.forEach {
        beginSection(it.javaClass.simpleName + " onVRPause")
        try {
          it.onVRPause()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int? {
    // The first non-null start mode wins, and later features are not called. With no features or
    // no answer this returns null.
    return features.firstNotNullOfOrNull { it.onStartCommand(intent, flags, startId) }
  }

  fun finishRuntimeOnBind(intent: Intent): IBinder? {
    beginSection("FeatureManager finishRuntimeOnBind")
    try {
      for (feature in features) {
        beginSection(feature.javaClass.simpleName + " finishRuntimeOnBind")
        try {
          // Returning from inside the try still runs both finally blocks, closing the feature's
          // section and then the outer one.
          val binder = feature.finishRuntimeOnBind(intent)
          if (binder != null) {
            return binder
          }
        } finally {
          endSection()
        }
      }
      // Reached when the list is empty or every feature returned null.
      return null
    } finally {
      endSection()
    }
  }

  fun finishRuntimeOnRebind(intent: Intent) {
    beginSection("FeatureManager finishRuntimeOnRebind")
    try {
      features.forEach {
        beginSection(it.javaClass.simpleName + " finishRuntimeOnRebind")
        try {
          it.finishRuntimeOnRebind(intent)
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  fun finishRuntimeOnUnbind(intent: Intent): Boolean? {
    beginSection("FeatureManager finishRuntimeOnUnbind")
    try {
      for (feature in features) {
        beginSection(feature.javaClass.simpleName + " finishRuntimeOnUnbind")
        try {
          // A false answer counts as an answer and stops the loop just as true does.
          val unbind = feature.finishRuntimeOnUnbind(intent)
          if (unbind != null) {
            return unbind
          }
        } finally {
          endSection()
        }
      }
      return null
    } finally {
      endSection()
    }
  }

  /**
   * Systems are passed to the system manager in three separate calls: normal first, then early,
   * then late.
   */
  private fun registerSystems(systemManager: SystemManager, feature: SpatialFeature) {
    feature.systemsToRegister().forEach { systemManager.registerSystem(it) }
    feature.earlySystemsToRegister().forEach { systemManager.registerEarlySystem(it) }
    feature.lateSystemsToRegister().forEach { systemManager.registerLateSystem(it) }
  }

  private fun registerComponents(componentManager: ComponentManager, feature: SpatialFeature) {
    feature.componentsToRegister().forEach {
      componentManager.registerComponent(
          it.clazz,
          it.clazz.simpleName.orEmpty(),
          it.sendRate,
          it.companionObjectInstance,
      )
    }
  }

  /**
   * Dependencies may appear anywhere in the list, before or after the feature that needs them. For
   * [A needing B, B]: A leaves unsatisfied = {B}, then B is added to satisfied and removed from
   * unsatisfied, so the check passes.
   */
  fun checkFeatureDependencies(features: List<SpatialFeature>) {
    val satisfiedDependency = mutableSetOf<KClass<*>>()
    val unSatisfiedDependency = mutableSetOf<KClass<*>>()

    features.forEach { feature ->
      require(!satisfiedDependency.contains(feature::class)) {
        "Duplicate feature: ${feature::class}"
      }
      feature.getDependencies().forEach {
        if (!satisfiedDependency.contains(it)) {
          unSatisfiedDependency.add(it)
        }
      }
      satisfiedDependency.add(feature::class)
      // Removes the class from unsatisfied when an earlier feature already asked for it.
      if (unSatisfiedDependency.contains(feature::class)) {
        unSatisfiedDependency.remove(feature::class)
      }
    }

    if (unSatisfiedDependency.isNotEmpty()) {
      // Lists every dependency class that never appeared as a feature, not just the first one.
      throw RuntimeException("Missing dependency(ies) ${unSatisfiedDependency.joinToString(", ")}")
    }
  }
}
