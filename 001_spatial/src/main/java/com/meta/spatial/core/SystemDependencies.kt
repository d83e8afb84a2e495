package com.meta.spatial.core

// Defines the system dependencies for ordering within the DAG
data class SystemDependencies(
    val mustRunBefore: Set<SystemDependencyConfig>? = null,
    val mustRunAfter: Set<SystemDependencyConfig>? = null,
)
