/*
 * Each item block gets a new item, which the action configures before it is appended, so items
 * keep call order and repeats are kept.
 */
package com.meta.spatial.plugin.export

import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory

open class ExportItemsExtension(private val objects: ObjectFactory) {
  var items: MutableList<CosmoExportItemExtension> = mutableListOf()

  fun item(action: Action<CosmoExportItemExtension>) {
    val item = CosmoExportItemExtension(objects)
    action.execute(item)
    items.add(item)
  }
}
