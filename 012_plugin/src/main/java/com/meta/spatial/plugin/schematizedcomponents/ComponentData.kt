/*
 * Describes one component class: its attribute map and dependents set are mutable and can grow
 * after construction, beside optional description, imports, code and custom ids.
 */
package com.meta.spatial.plugin.schematizedcomponents

data class ComponentData(
    val className: String,
    val attributes: MutableMap<String, AttributeData>,
    val dependents: MutableSet<String> = mutableSetOf(),
    val description: String? = null,
    val imports: String? = null,
    val code: String? = null,
    val companionCode: String? = null,
    val customId: String? = null,
    val customStringName: String? = null,
)
