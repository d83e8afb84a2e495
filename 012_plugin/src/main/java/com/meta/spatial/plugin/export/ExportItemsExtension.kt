/*
 * Collects export items declared in a build script: each item call builds a new
 * SpatialEditorExportItemExtension from the shared ObjectFactory, applies the given configuration
 * to it, then appends it to items in call order.
 */
package com.meta.spatial.plugin.export

import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory

open class ExportItemsExtension(private val objects: ObjectFactory) {
  var items: MutableList<SpatialEditorExportItemExtension> = mutableListOf()

  fun item(action: SpatialEditorExportItemExtension.() -> Unit) {
    val item = SpatialEditorExportItemExtension(objects)
    item.action()
    this.items.add(item)
  }

  fun item(action: Action<SpatialEditorExportItemExtension>) {
    val item = SpatialEditorExportItemExtension(objects)
    action.execute(item)
    this.items.add(item)
  }
}
