/*
 * Bundles a component factory, name, type id and optional companion together.
 */
package com.meta.spatial.core

class ComponentInfo(
    val factory: () -> ComponentBase,
    val name: String,
    val typeID: Int,
    val companion: ComponentCompanion? = null,
)
