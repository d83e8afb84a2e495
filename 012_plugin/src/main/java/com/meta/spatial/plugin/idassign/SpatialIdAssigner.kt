package com.meta.spatial.plugin.idassign

import com.meta.spatial.plugin.schematizedcomponents.ComponentData

internal object SpatialIdAssigner {
  // Numeric custom ids are reserved; everything without a custom id gets the next free id,
  // in name order of components and their attributes.
  fun assign(schemas: Map<String, ComponentData>): AssignedIds {
    val reserved = HashSet<Int>()
    for ((_, comp) in schemas) {
      // Only numeric custom ids are reserved. An entry with a non-numeric custom id is still not
      // given an id.
      comp.customId?.toIntOrNull()?.let { reserved.add(it) }
      for ((_, attr) in comp.attributes) {
        attr.customId?.toIntOrNull()?.let { reserved.add(it) }
      }
    }
    // Components and attributes share one sequence starting at 1. With 1 and 3 reserved, the ids
    // go 2, 4, 5.
    var nextId = 1
    fun nextAvailable(): Int {
      while (reserved.contains(nextId)) nextId++
      return nextId++
    }
    val componentIds = linkedMapOf<String, Int>()
    val attributeIds = linkedMapOf<String, Int>()
    // Sorting by name makes the ids independent of input order.
    for ((name, comp) in schemas.entries.sortedBy { it.key }) {
      if (comp.customId == null) {
        componentIds[name] = nextAvailable()
      }
      for ((attrName, attr) in comp.attributes.entries.sortedBy { it.key }) {
        if (attr.customId == null) {
          attributeIds["$name.$attrName"] = nextAvailable()
        }
      }
    }
    return AssignedIds(componentIds, attributeIds)
  }
}
