package com.meta.spatial.core

import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility
import com.meta.spatial.runtime.Scene
import kotlin.reflect.KClass

class SystemManager {
  private val systemDAG: SystemDAG = SystemDAG()

  private var systems: List<SystemBase> = emptyList()

  /** Every registered system, for debug listings. */
  val allSystems: List<SystemBase>
    get() = systems
  private var unorderedSystems: List<SystemBaseWithLateExecute> = emptyList()
  /**
   * Starts true so the first execute sorts before any system runs.
   */
  private var systemsNeedSorting: Boolean = true

  /**
   * Read by execute; empty until setEarlySystems and setLateSystems are called.
   */
  private var spatialEarlySystems: List<SystemBase> = emptyList()
  private var spatialLateSystems: List<SystemBase> = emptyList()

  private val registeredCountHandle: Handle?

  lateinit var scene: Scene
    private set

  init {
    // An IllegalStateException from registration leaves this null; destroy then has no handle to
    // close.
    registeredCountHandle =
        try {
          IntrospectionRegistry.register(
              Node(
                  "/aether/systems/_meta/registered_count",
                  type = NodeType.Gauge,
                  visibility = Visibility.Debug,
                  description = "Number of registered systems",
                  reader = { Value.LongValue(systems.size.toLong()) },
                  unit = "count",
              ))
        } catch (_: IllegalStateException) {
          null
        }
  }

  /** Registers a system with the [SystemManager]. */
  fun registerSystem(system: SystemBase) {
    system.associateSystemManager(this)
    systemDAG.addSystem(system)
    systemsNeedSorting = true
  }

  /** Registers an early system with the [SystemManager]. */
  fun registerEarlySystem(system: SystemBase) {
    system.associateSystemManager(this)
    systemDAG.addSystem(system, PriorityGroup.EARLY)
    systemsNeedSorting = true
  }

  /** Registers a late system with the [SystemManager]. */
  fun registerLateSystem(system: SystemBase) {
    system.associateSystemManager(this)
    systemDAG.addSystem(system, PriorityGroup.LATE)
    systemsNeedSorting = true
  }

  /**
   * Removes the system with the given [clazz] type from the [SystemManager].
   *
   * @param T - The system type to remove.
   */
  fun <T : SystemBase> unregisterSystem(clazz: KClass<T>) {
    // Only a successful removal forces a re-sort.
    if (systemDAG.removeSystem(clazz)) {
      systemsNeedSorting = true
    }
  }

  /**
   * Finds a system with the given [clazz] type and returns it, or null if [SystemManager] does not
   * contain a system of the requested type.
   *
   * @param T - The system type to get.
   */
  fun <T : SystemBase> tryFindSystem(clazz: KClass<T>): T? {
    return systemDAG.tryFindSystem(clazz)
  }

  /**
   * Finds a system with the given [clazz] type and returns it.
   *
   * @param T - The system type to get.
   */
  fun <T : SystemBase> findSystem(clazz: KClass<T>): T {
    return systemDAG.findSystem(clazz)
  }

  /**
   * Finds a system with the inferred [T] system type and returns it, or null if [SystemManager]
   * does not contain a system of the requested type.
   */
  inline fun <reified T : SystemBase> tryFindSystem(): T? {
    return tryFindSystem(T::class)
  }

  /** Finds a system with the inferred [T] system type and returns it. */
  inline fun <reified T : SystemBase> findSystem(): T {
    return findSystem(T::class)
  }

  /**
   * Removes the system with the inferred [T] type from the [SystemManager].
   *
   * @param T - The system type to remove.
   */
  inline fun <reified T : SystemBase> unregisterSystem() {
    unregisterSystem(T::class)
  }

  fun sortSystems() {
    // Sorting reruns only after a register, unregister or set call; otherwise the cached order is
    // reused every frame.
    if (systemsNeedSorting) {
      TraceUtils.beginSection("sortSystems")
      try {
        systems = systemDAG.topologicalSortWithCycleDetection()
        unorderedSystems = systemDAG.getUnorderedLateExecuteSystems()
        // Cleared only after both lists are rebuilt, so if sorting throws, the next call tries
        // again.
        systemsNeedSorting = false
      } finally {
        TraceUtils.endSection()
      }
    }
  }

  fun execute() {
    CpuProfiler.beginFrame()
    // Each section is closed in finally so trace sections stay balanced even when a system throws.
    TraceUtils.beginSection("SystemManager execute")
    try {
      // Sorting happens here, so registrations take effect on the next frame.
      sortSystems()

      // Early systems
      CpuProfiler.markPhase("EarlySystems")
      TraceUtils.beginSection("Early Systems (Spatial SDK specific)")
      try {
        for (system in spatialEarlySystems) {
          TraceUtils.beginSection(system.getSystemName())
          try {
            system.incrementExecuteCount()
            system.execute()
          } finally {
            TraceUtils.endSection()
          }
        }
      } finally {
        TraceUtils.endSection()
      }

      // Execute the sorted systems
      CpuProfiler.markPhase("Systems")
      TraceUtils.beginSection("Systems execute")
      try {
        for (system in systems) {
          TraceUtils.beginSection(system.getSystemName())
          try {
            system.incrementExecuteCount()
            system.execute()
          } finally {
            TraceUtils.endSection()
          }
        }
      } finally {
        TraceUtils.endSection()
      }

      // Run lateExecute on the systems that have it
      CpuProfiler.markPhase("LateExecute")
      TraceUtils.beginSection("Systems lateExecute")
      try {
        // lateExecute runs only after every sorted system's execute in this frame. It does not
        // increment the execute count.
        for (system in unorderedSystems) {
          TraceUtils.beginSection(system.getSystemName().toString())
          try {
            system.lateExecute()
          } finally {
            TraceUtils.endSection()
          }
        }
      } finally {
        TraceUtils.endSection()
      }

      // Late systems
      CpuProfiler.markPhase("LateSystems")
      TraceUtils.beginSection("Late Systems (Spatial SDK specific)")
      try {
        for (system in spatialLateSystems) {
          TraceUtils.beginSection(system.getSystemName())
          try {
            system.incrementExecuteCount()
            system.execute()
          } finally {
            TraceUtils.endSection()
          }
        }
      } finally {
        TraceUtils.endSection()
      }
    } finally {
      TraceUtils.endSection()
    }
    // Reached only when no phase throws.
    CpuProfiler.endFrame()
  }

  fun delete(ent: Entity) {
    // Reaches only the sorted systems from the last sort, not the early or late lists.
    for (system in systems) {
      system.delete(ent)
    }
  }

  fun destroy() {
    registeredCountHandle?.close()
    // Sorts first so systems registered since the last frame are destroyed as well.
    sortSystems()
    for (system in spatialEarlySystems + systems + spatialLateSystems) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, SpatialLogger.Category.SYSTEM)) {
        SpatialLogger.log(
            SpatialLogger.Level.INFO,
            SpatialLogger.Category.SYSTEM,
            "SPATIAL",
            "Destroying system",
            mapOf("systemName" to system.getSystemName(), "systemClass" to system::class.simpleName))
      }
      system.destroy()
    }
  }

  /**
   * Sets the list of early systems and adds them to the [SystemManager]. Early systems execute
   * before any non-early systems.
   *
   * @param earlySystems The early systems to be set.
   */
  fun setEarlySystems(earlySystems: List<SystemBase>) {
    // The graph is updated before the cached list, and sorting is forced so the ordered systems
    // reflect the new group.
    systemDAG.earlySystems = earlySystems
    for (system in earlySystems) {
      system.associateSystemManager(this)
    }
    spatialEarlySystems = earlySystems
    systemsNeedSorting = true
  }

  /**
   * Sets the list of late systems and adds them to the [SystemManager]. Late systems execute after
   * all other systems have completed execution.
   *
   * @param lateSystems The late systems to be set.
   */
  fun setLateSystems(lateSystems: List<SystemBase>) {
    // Mirrors setEarlySystems. The previous late list is replaced, not merged.
    systemDAG.lateSystems = lateSystems
    for (system in lateSystems) {
      system.associateSystemManager(this)
    }
    spatialLateSystems = lateSystems
    systemsNeedSorting = true
  }

  fun associateScene(scene: Scene) {
    // A manager binds to one scene only. A second call throws.
    if (this::scene.isInitialized) {
      throw RuntimeException("${this::class.simpleName} is already part of a scene.")
    } else {
      this.scene = scene
    }
  }
}
