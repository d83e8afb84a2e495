package com.meta.spatial.core

import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility
import com.meta.spatial.runtime.Scene

public abstract class SystemBase {

  protected val systemName: String by lazy { this::class.java.simpleName }

  /**
   * Introspection-tree slug for this system's name. Uses [kotlin.reflect.KClass.simpleName] with a
   * [kotlin.reflect.KClass.qualifiedName] fallback for classes where [simpleName] is null; if both
   * are null the `toString()` fallback ensures the path is non-empty.
   */
  private val introspectionClassName: String =
      this::class.simpleName ?: this::class.qualifiedName ?: this::class.toString()

  /**
   * Per-system subtree root in the introspection tree: `/aether/systems/<ClassName>`. The cleanup
   * in [destroy] uses this prefix to unregister the whole subtree.
   */
  private val introspectionSubtreePath: String = "/aether/systems/$introspectionClassName"

  /**
   * Counter of times [execute] has been invoked on this system. Exposed via the
   * `/aether/systems/<ClassName>/execute_count` introspection node.
   *
   * `@Volatile` so that readers of the introspection node's getter on other threads see the
   * latest writes without explicit synchronization.
   */
  @Volatile public var executeCount: Long = 0L
    private set

  /**
   * Introspection-tree handle for this system's `execute_count` node, registered on construction.
   *
   * [destroy] unregisters the whole [introspectionSubtreePath] subtree and then closes this handle.
   *
   * `null` if [IntrospectionRegistry.register] refused the path with an [IllegalStateException]
   * (e.g. the path is already registered); the system still runs, just without the node.
   */
  private val executeCountHandle: Handle? =
      try {
        // This runs during construction. The path comes from the class name, so a second instance
        // of the same class is refused and gets null. Only IllegalStateException is caught; any
        // other exception escapes the constructor.
        IntrospectionRegistry.register(
            Node(
                "$introspectionSubtreePath/execute_count",
                NodeType.Counter,
                Visibility.ProductionSafe,
                "System execute() invocations",
                { Value.LongValue(executeCount) },
                "count",
            ))
      } catch (e: IllegalStateException) {
        // Registration refused: log a warning and keep running without the node.
        if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, SpatialLogger.Category.SYSTEM)) {
          SpatialLogger.log(
              SpatialLogger.Level.WARN,
              SpatialLogger.Category.SYSTEM,
              "SPATIAL",
              "Introspection node already registered; skipping",
              mapOf(
                  "path" to "$introspectionSubtreePath/execute_count",
                  "reason" to (e.message ?: "duplicate path"),
              ),
          )
        }
        null
      }

  public lateinit var systemManager: SystemManager

  public abstract fun execute()

  /** Increments the per-instance [executeCount] counter. */
  internal fun incrementExecuteCount() {
    executeCount++
  }

  public open fun delete(entity: Entity) {
    // No op by default, but derived classes may override
  }

  // Clean up resources and unregister this system from the objects it was getting data from
  public open fun destroy() {
    // Remove the per-system introspection subtree, then drop the handle. Only done when this
    // system's own node was registered.
    if (executeCountHandle != null) {
      // A system whose registration was refused never removes the subtree, so it leaves the node
      // owned by the registering instance in place.
      IntrospectionRegistry.unregisterSubtree(introspectionSubtreePath)
      executeCountHandle.close()
    }
  }

  public open fun getDependencies(): SystemDependencies? = null

  /**
   * Equality depends only on the runtime class. Two instances of one system class are equal and
   * hash alike, so hash-based collections hold one per class. A null other yields false.
   */
  override fun equals(other: Any?): Boolean {
    if (this::class != other?.javaClass?.kotlin)
      return false
    return true
  }

  override fun hashCode(): Int {
    return this::class.hashCode()
  }

  public fun associateSystemManager(systemManager: SystemManager) {
    // A system joins only one manager. A second call throws, even with the same manager.
    if (this::systemManager.isInitialized) {
      throw RuntimeException(this::class.simpleName + " is already part of a system manager.")
    }
    this.systemManager = systemManager
  }

  /**
   * Throws if called before associateSystemManager.
   */
  public fun getScene(): Scene = systemManager.scene

  /** [getScene] in property form. */
  @get:JvmName("sceneProperty")
  val scene: Scene
    get() = systemManager.scene

  // Add internal accessor to bypass visibility
  internal fun getSystemName(): String = systemName
}
