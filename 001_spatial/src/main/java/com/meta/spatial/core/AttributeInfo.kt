/*
 * Describes one attribute: its registered type, name, owning component id and optional enum class.
 */
package com.meta.spatial.core

data class AttributeInfo(
    val type: RegisteredAttributeType,
    val name: String,
    val componentId: Int,
    val enumClass: Class<out Enum<*>>? = null,
)
