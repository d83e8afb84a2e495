/*
 * Holds assigned numeric ids, with components keyed by name and attributes keyed as
 * component.attribute.
 */
package com.meta.spatial.plugin.idassign

internal data class AssignedIds(
    val components: Map<String, Int>,
    val attributes: Map<String, Int>,
)
