package com.meta.spatial.core

import kotlin.reflect.KClass

// Configuration for a system dependency
data class SystemDependencyConfig(
    val clazz: KClass<out SystemBase>,
    val isRequired: Boolean = true,
)
