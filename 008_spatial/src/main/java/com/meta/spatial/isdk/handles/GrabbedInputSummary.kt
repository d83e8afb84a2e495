/*
 * Maps entities to emitting input sources in insertion order, plus an optional mutable grabbing
 * entity.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity

data class GrabbedInputSummary(
    val emittingInputSources: LinkedHashMap<Entity, EmittingInputSource> = LinkedHashMap(),
    var grabbingSource: Entity? = null,
)
