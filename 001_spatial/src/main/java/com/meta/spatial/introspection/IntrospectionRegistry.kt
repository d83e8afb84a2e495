package com.meta.spatial.introspection

import com.meta.spatial.core.BuildConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide registry of [Node]s. [register] stores the node and returns a
 * [Handle]; [read] invokes the node's reader and returns its value.
 *
 * Production mode: in release builds ([com.meta.spatial.core.BuildConfig.DEBUG]
 * is false) debug-only nodes are filtered out of [list], [snapshot], and
 * [read] is rejected for them.
 */
object IntrospectionRegistry {

  private val nodes = ConcurrentHashMap<String, Node>()

  // Defaults to true in release builds (BuildConfig.DEBUG == false) so
  // debug-visibility nodes are hidden by default.
  @Volatile private var productionMode: Boolean = !BuildConfig.DEBUG

  /**
   * Runs once, on first use of the object; if the native library loads later, only
   * setProductionModeForTesting sends the mode again.
   */
  init {
    // Best-effort only: the native library may not be loaded yet, so
    // swallow the UnsatisfiedLinkError.
    try {
      NativeIntrospectionRegistry.nativeSetProductionMode(productionMode)
    } catch (_: UnsatisfiedLinkError) {
      /* native lib not loaded yet */
    }
  }

  /**
   * Override the detected production mode (for tests/overrides). Also
   * notifies the native registry, best-effort.
   */
  @JvmStatic
  fun setProductionModeForTesting(value: Boolean) {
    productionMode = value
    try {
      NativeIntrospectionRegistry.nativeSetProductionMode(value)
    } catch (_: UnsatisfiedLinkError) {
      /* native lib not loaded yet */
    }
  }

  /**
   * Removes all registered nodes.
   *
   * This is intended for deterministic test cleanup in host-only unit tests.
   */
  @JvmStatic
  fun clearForTesting() {
    nodes.clear()
  }

  /**
   * Register a [Node] and get back a [Handle]. Closing the handle
   * removes the node from the registry.
   *
   * @throws IllegalStateException if a node with the same path is already
   *   registered. Registering over an existing path is a programming error
   *   and is surfaced immediately rather than silently overwritten.
   */
  fun register(node: Node): Handle {
    // putIfAbsent makes the check and the insert one atomic step, so two racing registers of one
    // path leave exactly one node, and the other call throws.
    val previous = nodes.putIfAbsent(node.path, node)
    check(previous == null) {
      "Introspection node already registered at path: ${node.path}"
    }
    // Removal matches both path and node: an old handle closed after its path was re-registered
    // leaves the newer node in place.
    return Handle(node.path) { path -> nodes.remove(path, node) }
  }

  /**
   * Unregister a node by exact path. Returns true if a node was removed.
   */
  fun unregister(path: String): Boolean = nodes.remove(path) != null

  /**
   * Unregister all nodes whose path is equal to [prefix] or lies in the subtree
   * rooted at [prefix]. Uses `/` as the only valid separator: the path `/foo`
   * matches `/foo` and `/foo/bar` but NOT `/foophyte`. An empty [prefix] or the
   * root `/` matches every node.
   *
   * @return the number of nodes removed.
   */
  fun unregisterSubtree(prefix: String): Int {
    var count = 0
    // Weakly consistent iteration: it.remove() deletes from the map, and nodes added meanwhile may
    // or may not be counted.
    val it = nodes.keys.iterator()
    while (it.hasNext()) {
      val path = it.next()
      if (matchesSubtree(path, prefix)) {
        it.remove()
        count += 1
      }
    }
    return count
  }

  /**
   * Return metadata for all nodes under [pathPrefix]. In production mode,
   * debug-only nodes are filtered out.
   */
  fun list(pathPrefix: String = "/"): List<NodeMetadata> =
      nodes.entries
          .asSequence()
          .filter { (path, node) ->
            matchesPrefixListing(path, pathPrefix) &&
                (!productionMode || node.visibility != Visibility.Debug)
          }
          .map { (_, node) -> node.toMetadata() }
          .toList()

  /**
   * Read the current value at [path]. Returns null if the node
   * does not exist (or is debug-only in production mode).
   */
  fun read(path: String): Value? {
    val node = nodes[path] ?: return null
    if (productionMode && node.visibility == Visibility.Debug) return null
    return node.reader.invoke()
  }

  /**
   * Return a snapshot of all (path, value) pairs under [pathPrefix]. In
   * production mode, debug-only nodes are filtered out.
   */
  fun snapshot(pathPrefix: String = "/"): Map<String, Value> =
      nodes.entries
          .asSequence()
          .filter { (path, node) ->
            matchesPrefixListing(path, pathPrefix) &&
                (!productionMode || node.visibility != Visibility.Debug)
          }
          .associate { (path, node) -> path to node.reader.invoke() }

  /**
   * With prefix "/foo", "/foo" and "/foo/bar" match, and "/foophyte" fails at the '/' check. A
   * trailing slash changes this: prefix "/foo/" does not match "/foo/bar".
   */
  internal fun matchesSubtree(path: String, prefix: String): Boolean {
    if (prefix.isEmpty() || prefix == "/") return true
    if (!path.startsWith(prefix)) return false
    // Equal lengths mean an exact match; returning here also keeps the index below in bounds.
    if (path.length == prefix.length) return true
    return path[prefix.length] == '/'
  }

  private fun matchesPrefixListing(path: String, prefix: String): Boolean =
      matchesSubtree(path, prefix)
}
