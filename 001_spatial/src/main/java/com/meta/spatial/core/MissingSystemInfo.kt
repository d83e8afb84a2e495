package com.meta.spatial.core

/**
 * Dependency will collect a list of missing system errors for systems that have dependencies on
 * previous systems.
 */
data class MissingSystemInfo(
    // Set of [SystemDependencyConfig] that have missing references.
    var missingEdges: MutableSet<SystemDependencyConfig>,
    // If any of the missing edges are hard dependencies or not [SystemDependencyType.IfPresent]
    // then they are required to have the dependency or an error will be reported.
    var isRequired: Boolean,
)
