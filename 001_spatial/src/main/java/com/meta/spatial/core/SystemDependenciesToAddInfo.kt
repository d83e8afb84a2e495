/*
 * Groups a mutable graph of system classes to dependency sets with one system class and its
 * dependencies.
 */
package com.meta.spatial.core

import kotlin.reflect.KClass

/**
 * copy() and equality share the same systemGraph map reference, so edits to it show everywhere.
 */
data class SystemDependenciesToAddInfo(
    val systemGraph: MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>>,
    val clazz: KClass<out SystemBase>,
    val dependencySet: Set<SystemDependencyConfig>,
)
