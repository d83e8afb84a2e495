package com.meta.spatial.core

import kotlin.reflect.KClass

/**
 * This class manages Systems objects by registering each system, together with the dependencies it declares, in a
 * priority group. It is needed in order to enforce the order in which your systems run in your application.
 * Here is an example:
 * ``` kotlin
 * val dag = SystemDAG()
 * dag.addSystem(MoveSystem())
 * dag.addSystem(PhysicsSystem(), PriorityGroup.NORMAL)
 * ```
 *
 * The ordering inside a priority group is taken from the mustRunBefore and mustRunAfter sets of each system's
 * [SystemDependencies].
 */
class SystemDAG {
  /**
   * These bit flags combine in whichSystemDependenciesExist. For example, both sets non-empty
   * gives 0x3.
   */
  private val HAS_MUST_RUN_BEFORE = 0x1
  private val HAS_MUST_RUN_AFTER = 0x2
  /**
   * There is one graph per PriorityGroup, indexed by ordinal. An edge A -> B in a graph means B
   * must run before A, so the sort appends B first.
   */
  private val graphs =
      Array(PriorityGroup.values().size) { mutableMapOf<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>>() }
  private val systemMap = mutableMapOf<KClass<out SystemBase>, SystemBase>()
  private val priorityGroupMap = mutableMapOf<KClass<out SystemBase>, PriorityGroup>()
  /**
   * This is keyed by a class that is not registered yet. It holds the edges that will be copied
   * into that class's node when it is added.
   */
  private val graphEdgesOfMissingSystems = mutableMapOf<KClass<out SystemBase>, MissingSystemInfo>()
  private var spatialEarlySystems: List<SystemBase> = listOf()
  private var spatialLateSystems: List<SystemBase> = listOf()

  /**
   * Removes a system from the registry
   *
   * @param clazz The kClass of the system that you want to remove.
   */
  fun <T : SystemBase> removeSystem(clazz: KClass<T>): Boolean {
    TraceUtils.beginSection("removeSystem ${clazz.simpleName}")
    try {
      // An unregistered class returns false from inside the try, and the finally block still
      // closes the trace section.
      val system = systemMap.remove(clazz) ?: return false
      removeEdgesToSystem(system)
      // This must run before the priorityGroupMap entry is dropped, because the group lookup is
      // what finds the graph holding the node. Removing the node also drops the edges from the
      // system's own mustRunBefore set.
      removeSystemFromGraph(clazz)
      priorityGroupMap.remove(clazz)
    } finally {
      TraceUtils.endSection()
    }
    return true // System was successfully removed
  }

  /**
   * This removes the edges that were added to the graph for the mustRunAfter dependencies of the system that will be
   * removed.
   *
   * @param system the system that the edges are leading to
   */
  private fun removeEdgesToSystem(system: SystemBase) {
    val clazz = system::class
    val mustRunAfterSystemsSet = system.getDependencies()?.mustRunAfter ?: return

    mustRunAfterSystemsSet.forEach { dep ->
      removeSystemFromGraphEdgesOfMissingSystems(dep, clazz)

      // The edge from dep to the removed system was also declared by dep's own mustRunBefore set,
      // so it stays. The sort later skips it, or fails if it is required.
      if (systemDependenciesContainsSystemToBeRemoved(dep, clazz)) return@forEach

      removeSystemDependencyFromGraph(dep, clazz)
    }
  }

  /**
   * Checks if the SystemDependencies contains the system that will be removed.
   *
   * @param dep the SystemDependencyConfig that may contain the system that will be removed.
   * @param systemToBeRemovedClazz the system class that we want to remove.
   *
   * @return whether or not the system is contained in the system dependency
   */
  private fun systemDependenciesContainsSystemToBeRemoved(
      dep: SystemDependencyConfig,
      systemToBeRemovedClazz: KClass<out SystemBase>,
  ): Boolean {
    // This is false when dep is not registered or declares no mustRunBefore set.
    return systemMap[dep.clazz]?.getDependencies()?.mustRunBefore?.any { it.clazz == systemToBeRemovedClazz } ?: false
  }

  /**
   * Removes the edges leading to the system with a specific KClass from the graph node of the specified dependency.
   *
   * @param dep the config of the system dependency
   * @param systemToBeRemovedClazz the class of the system that you want to remove.
   */
  private fun removeSystemDependencyFromGraph(dep: SystemDependencyConfig, systemToBeRemovedClazz: KClass<out SystemBase>) {
    getSystemPriorityGroup(dep.clazz)?.let { depPriorityGroup ->
      getGraphFromPriorityGroup(depPriorityGroup)[dep.clazz]?.removeIf { it.clazz == systemToBeRemovedClazz }
    }
  }

  private fun removeSystemFromGraphEdgesOfMissingSystems(
      dep: SystemDependencyConfig,
      clazz: KClass<out SystemBase>,
  ) {
    graphEdgesOfMissingSystems[dep.clazz]?.missingEdges?.removeIf { it.clazz == clazz }
    if (graphEdgesOfMissingSystems[dep.clazz]?.missingEdges?.isEmpty() == true) {
      graphEdgesOfMissingSystems.remove(dep.clazz)
    }
  }

  private fun removeSystemFromGraph(clazz: KClass<out SystemBase>) {
    getSystemPriorityGroup(clazz)?.let { priorityGroup -> getGraphFromPriorityGroup(priorityGroup).remove(clazz) }
  }

  /**
   * Finds the instance of the system from the input KClass of that system.
   *
   * @param clazz the input class of the system we are looking for.
   * @return the real-time instance of the system in the SystemDAG, or null if it is not registered
   */
  fun <T : SystemBase> tryFindSystem(clazz: KClass<T>): T? {
    // Registered systems are searched first. Early and late systems are matched by exact class,
    // not by subtype.
    val retVal =
        systemMap[clazz]
            ?: spatialEarlySystems.firstOrNull { it::class == clazz}
            ?: spatialLateSystems.firstOrNull { it::class == clazz }
    @Suppress("UNCHECKED_CAST")
    return retVal as T?
  }

  fun <T : SystemBase> findSystem(clazz: KClass<T>): T {
    return tryFindSystem(clazz) ?: throw Exception(
        "${clazz.simpleName} is not registered with the System. Please make sure you have added it to the SystemManager"
    )
  }

  /**
   * Removes a system from the registry using a generic type parameter
   */
  inline fun <reified T : SystemBase> removeSystem(): Boolean = removeSystem(T::class)

  /**
   * Makes sure that the system that us trying to be added is not currently in this DAG.
   * If it is a duplicate, it will throw an error.
   *
   * @param system the system that we are checking for duplicates.
   */
  private fun checkForDuplicateSystem(system: SystemBase) {
    // Registered systems are matched by class, but early and late systems are matched by instance
    // equality.
    if (systemMap.containsKey(system::class) || isInSystems(system)) {
      val existingGroup = getSystemPriorityGroup(system::class)
      // A class in systemMap always has a group, so a null group means the match came from the
      // early or late lists.
      if (existingGroup != null) {
        throw IllegalArgumentException("${system::class.simpleName} already registered as a(n) ${existingGroup.name} system. Duplicate Systems are not allowed")
      } else {
        throw IllegalArgumentException(
            "${system::class.simpleName} is already registered as an spatial necessary system, you do not need to register it since duplicate systems are not allowed"
        )
      }
    }
  }

  /**
   * Checks if the system being added is a necessary system to spatial.
   */
  private fun isInSystems(system: SystemBase): Boolean = spatialEarlySystems.contains(system) || spatialLateSystems.contains(system)

  /**
   * Adds a system to the dag with a default priority of NORMAL.
   */
  fun addSystem(
      system: SystemBase,
      priorityGroup: PriorityGroup = PriorityGroup.NORMAL,
  ) {
    TraceUtils.beginSection("addSystem ${system::class.simpleName}")
    try {
      // Duplicates are rejected before any graph is touched, so a failed add leaves no edges
      // behind.
      checkForDuplicateSystem(system)
      val systemGraph = getGraphFromPriorityGroup(priorityGroup)
      addSystemDependenciesToGraph(system, systemGraph)
      // This relies on the node created at the end of addSystemDependenciesToGraph. Without that
      // node, the pending edges would be dropped.
      applyMissingEdgesToNewSystem(system, systemGraph)
      // The system is registered last, so its own mustRunAfter lookups never find itself.
      systemMap[system::class] = system
      priorityGroupMap[system::class] = priorityGroup
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Adds all dependencies to the graph specified.
   *
   * @param system the system we are adding
   * @param systemGraph the graph this system will be added to.
   */
  private fun addSystemDependenciesToGraph(
      system: SystemBase,
      systemGraph: MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>>,
  ) {
    val systemDependencies: SystemDependencies? = system.getDependencies()
    val systemDependenciesExists = whichSystemDependenciesExist(systemDependencies)
    // The infix `and` binds tighter than `!=`, so this reads as (flags and HAS_MUST_RUN_BEFORE) !=
    // 0. The bit is set only for a non-null, non-empty set, which makes the `!!` below hold.
    if (systemDependenciesExists and HAS_MUST_RUN_BEFORE != 0) {
      addMustRunBeforeSystems(
          SystemDependenciesToAddInfo(systemGraph, system::class, systemDependencies?.mustRunBefore!!)
      )
    }
    if (systemDependenciesExists and HAS_MUST_RUN_AFTER != 0) {
      addMustRunAfterSystems(
          SystemDependenciesToAddInfo(systemGraph, system::class, systemDependencies?.mustRunAfter!!)
      )
    }
    // Every added system gets a node, even one with no edges, so the sort visits it.
    if (!systemGraph.containsKey(system::class)) {
      systemGraph[system::class] = mutableSetOf()
    }
  }

  /**
   * Determines which system dependencies has a non-zero amount of system dependencies.
   *
   * @param systemDependencies the object containing all system dependencies we are checking.
   * @return an integer that has the relevant bit set if a certain system dependency has a non-zero amount.
   */
  private fun whichSystemDependenciesExist(systemDependencies: SystemDependencies?): Int {
    val mustRunBeforeSystemsSet = systemDependencies?.mustRunBefore
    val mustRunAfterSystemsSet = systemDependencies?.mustRunAfter
    val mustRunBeforeSystemsExist = mustRunBeforeSystemsSet != null && mustRunBeforeSystemsSet.isNotEmpty()
    val mustRunAfterSystemsExist = mustRunAfterSystemsSet != null && mustRunAfterSystemsSet.isNotEmpty()
    val systemDependenciesExistsInt: Int =
        combineSystemDependenciesExistBooleans(mustRunBeforeSystemsExist, mustRunAfterSystemsExist)
    return systemDependenciesExistsInt
  }

  /**
   * Method that helps combine multiple system dependencies to output the relevant integer value.
   *
   * @param mustRunBeforeSystemsExist whether the mustRunBefore set has a non-zero amount of systems.
   * @param mustRunAfterSystemsExist whether the mustRunAfter set has a non-zero amount of systems.
   * @return an integer that has the relevant bit set if a certain system dependency has a non-zero amount.
   */
  private fun combineSystemDependenciesExistBooleans(
      mustRunBeforeSystemsExist: Boolean,
      mustRunAfterSystemsExist: Boolean,
  ): Int {
    val mustRunBeforeBit = if (mustRunBeforeSystemsExist) HAS_MUST_RUN_BEFORE else 0
    val mustRunAfterBit = if (mustRunAfterSystemsExist) HAS_MUST_RUN_AFTER else 0
    return mustRunBeforeBit or mustRunAfterBit
  }

  private fun addMustRunBeforeSystems(info: SystemDependenciesToAddInfo) {
    val mustRunBeforeSystemsSet = info.dependencySet
    val clazz = info.clazz
    val systemGraph = info.systemGraph

    // getOrPut keeps any node that already exists.
    val currSystemNodeEdges = systemGraph.getOrPut(clazz) { mutableSetOf() }
    mustRunBeforeSystemsSet.forEach { dep -> currSystemNodeEdges.add(dep) }
  }

  /**
   * Updates real-time priority graphs to represent the dependencies of you system. Each mustRunAfter dependency gets
   * an edge to this system, either in this graph, in the graph of the dependency's priority group, or tracked as a
   * missing edge if the dependency is not registered yet.
   *
   * @param info the data class that contains all the necessary dependencies to add to the correct graph.
   */
  private fun addMustRunAfterSystems(info: SystemDependenciesToAddInfo) {
    val mustRunAfterSystemsSet = info.dependencySet
    val clazz = info.clazz
    val systemGraph = info.systemGraph

    for (dep in mustRunAfterSystemsSet) {
      // The edge points from dep to this system, and it carries dep's isRequired flag.
      val originalSystemConfig = SystemDependencyConfig(clazz, dep.isRequired)
      // This checks only the graph of this system's own group. A dep in any other group is looked
      // up through priorityGroupMap.
      if (systemGraph.containsKey(dep.clazz)) {
        systemGraph[dep.clazz]?.add(originalSystemConfig)
      } else {
        addMustRunAfterSystemInOtherGraph(dep, originalSystemConfig)
      }
    }
  }

  /**
   * Adds a system that must run before the originalSystem and is not in the graph of the originalSystem.
   * If this system is not registered, then we should track this in graphEdgesOfMissingSystems.
   *
   * @param dep the mustRunBefore system dependency.
   * @param originalSystemConfig the dependency that represents the originalSystem.
   */
  private fun addMustRunAfterSystemInOtherGraph(
      dep: SystemDependencyConfig,
      originalSystemConfig: SystemDependencyConfig,
  ) {
    val depPriorityGroup = getSystemPriorityGroup(dep.clazz)
    if (depPriorityGroup == null) {
      addMissingEdgeSystem(originalSystemConfig, dep)
    } else {
      getGraphFromPriorityGroup(depPriorityGroup)[dep.clazz]?.add(originalSystemConfig)
    }
  }

  /**
   * Due to system dependencies being able to span across different PriorityGroups, we must make sure we keep track of
   * system dependencies that are not registered yet. When those systems are registered, we can update the missing edges
   * accordingly.
   *
   * @param system the original system config that we are missing
   * @param dep the missing dependency.
   */
  private fun addMissingEdgeSystem(
      system: SystemDependencyConfig,
      dep: SystemDependencyConfig,
  ) {
    val missingSystemInfo =
        graphEdgesOfMissingSystems.getOrPut(dep.clazz) { MissingSystemInfo(mutableSetOf(), false) }
    missingSystemInfo.missingEdges.add(system)
    // Once any waiting system marks the dependency as required, it stays required.
    missingSystemInfo.isRequired = missingSystemInfo.isRequired or dep.isRequired
  }

  private fun applyMissingEdgesToNewSystem(
      system: SystemBase,
      systemGraph: MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>>,
  ) {
    // Removing the entry keeps it from blocking the required-dependency check in
    // topologicalSortWithCycleDetection.
    graphEdgesOfMissingSystems.remove(system::class)?.let { missingSystemInfo ->
      systemGraph[system::class]?.addAll(missingSystemInfo.missingEdges)
    }
  }

  /**
   * Associates a mutable system graph with a priority group. There should be a graph for each priority group in
   * PriorityGroup.
   *
   * @param priorityGroup the priority group we are searching for.
   *
   * @return The graph matching the priority group.
   */
  private fun getGraphFromPriorityGroup(
      priorityGroup: PriorityGroup
  ): MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>> = graphs[priorityGroup.ordinal]

  /**
   * The priority group will determine the graph when adding a system. Furthermore, we can use it for checking if the
   * dependencies are functioning properly.
   */
  private fun getSystemPriorityGroup(clazz: KClass<out SystemBase>): PriorityGroup? = priorityGroupMap[clazz]

  /**
   * The early systems, which are kept apart from the systems registered in the graphs. They can only be set while the
   * list is still empty.
   */
  var earlySystems: List<SystemBase>
    get() = spatialEarlySystems
    set(value) {
      // Only a non-empty list locks the value. Assigning an empty list leaves it settable.
      if (spatialEarlySystems.isNotEmpty()) throw RuntimeException("Cannot change spatialEarlySystems after initialization")
      spatialEarlySystems = value
    }

  /**
   * The late systems, which are kept apart from the systems registered in the graphs. They can only be set while the
   * list is still empty.
   */
  var lateSystems: List<SystemBase>
    get() = spatialLateSystems
    set(value) {
      if (spatialLateSystems.isNotEmpty()) throw RuntimeException("Cannot change spatialLateSystems after initialization")
      spatialLateSystems = value
    }

  /**
   * This function gets all registered systems that are a [SystemBaseWithLateExecute], in no particular order.
   */
  fun getUnorderedLateExecuteSystems(): List<SystemBaseWithLateExecute> {
    // toList takes a snapshot, so the returned list does not follow later adds or removes.
    return systemMap.values.toList().filterIsInstance<SystemBaseWithLateExecute>()
  }

  /**
   * Executes a topological sort. This process requires checking for cycles, since a cycle would make the graph not
   * directed acyclic graph(DAG). This function will also check if any dependencies are missing.
   *
   * @return a sorted execution order for your systems.
   */
  fun topologicalSortWithCycleDetection(): List<SystemBase> {
    // The sort fails up front if any missing dependency is required. The message lists every
    // missing class, optional ones included.
    if (graphEdgesOfMissingSystems.filter { it.value.isRequired }.isNotEmpty()) {
      throw RuntimeException(
          "Unable to sort systems because these dependenc(ies) were not added to the DAG: ${graphEdgesOfMissingSystems.keys.joinToString(
              ", "
          )}"
      )
    }
    val visited = mutableSetOf<KClass<out SystemBase>>()
    val result = mutableListOf<SystemBase>()
    // mutableSetOf keeps insertion order, so the current DFS path prints in visit order.
    val stack = mutableSetOf<KClass<out SystemBase>>()
    // Groups are walked in ordinal order, and each search stays inside a single group's graph.
    for (i in graphs.indices) {
      val graph = graphs[i]
      for (node in graph.keys) {
        checkForCycle(stack, visited, result, node, PriorityGroup.values()[i])
      }
    }
    return result
  }

  /**
   * Checks if the dependency exists in the systemmap. If it does not exist, we should check if it is required.
   * A system can have the dependency not registered in the DAG unless it is required. e.g. A system could run an edge to
   * another system that is technically not required, just optional.
   *
   * @param dependency the dependency we are looking for
   * @param stack the current path of the depth-first search, used for the error message
   *
   * @return whether the dependency exists in the system map
   */
  private fun checkDependencyExists(
      dependency: SystemDependencyConfig,
      stack: Set<KClass<out SystemBase>>,
  ): Boolean {
    val dependencyClazz = dependency.clazz
    if (!systemMap.containsKey(dependencyClazz)) {
      if (dependency.isRequired) {
        // The path is printed newest first, starting from the node whose edge is missing.
        throw RuntimeException("Missing dependency $dependencyClazz See Stack: ${stack.toList().reversed().joinToString("\n") { it.toString() }}")
      }
      return false
    }
    return true
  }

  /**
   * Checks if the immediate dependencies are in the same priority group as the current node that we are iterating
   * through.
   *
   * @param node the current node
   * @param dependency the dependency of the current node
   * @param group the priority group of the current node
   *
   * @return whether the dependency is in the same priority group as the current node.
   * @throws RuntimeException if the system dependency is in another priority group that should run after the system.
   */
  private fun checkIfDependencyIsInSamePriorityGroup(
      node: KClass<out SystemBase>,
      dependency: SystemDependencyConfig,
      group: PriorityGroup,
  ): Boolean {
    val dependencyClazz = dependency.clazz
    // This is non-null because checkDependencyExists already found the class in systemMap.
    // addSystem and removeSystem keep systemMap and priorityGroupMap in step.
    val depGroup: PriorityGroup = getSystemPriorityGroup(dependencyClazz)!!
    // The search fails when the edge leads to a group with a higher ordinal. Edges into a lower
    // ordinal group are skipped.
    if (group < depGroup) {
      throw RuntimeException("Dependency $dependencyClazz is in $depGroup and $node is in $group, even though $dependencyClazz should run before $node.")
    } else if (group == depGroup) {
      return true
    }
    return false
  }

  private fun checkForCycle(
      stack: MutableSet<KClass<out SystemBase>>,
      visited: MutableSet<KClass<out SystemBase>>,
      result: MutableList<SystemBase>,
      node: KClass<out SystemBase>,
      group: PriorityGroup,
  ) {
    // A node still on the current path means the edges loop back to it.
    if (stack.contains(node)) {
      throw RuntimeException("Cycle detected in Systems dependencies graph: ${stack.toList().joinToString(" -> ") { it.simpleName.toString() }}")
    } else if (visited.contains(node)) {
      return
    }

    stack.add(node)
    // Marking the node visited here stops a second walk from another root, so each system is
    // appended once.
    visited.add(node)

    for (dependency in getGraphFromPriorityGroup(group)[node] ?: emptySet()) {
      if (!checkDependencyExists(dependency, stack)) {
        continue
      }

      if (!checkIfDependencyIsInSamePriorityGroup(node, dependency, group)) {
        continue
      }

      checkForCycle(stack, visited, result, dependency.clazz, group)
    }

    stack.remove(node)

    // A node is appended only after every node reachable through its edges within the group.
    systemMap[node]?.let { systemToAdd -> result.add(systemToAdd) }
  }
}
