/*
 * Top-level build-script extension that holds an optional CLI path string and one
 * ExportItemsExtension; both exportItems overloads configure that same instance, one taking a
 * Kotlin lambda and the other a Gradle Action.
 */
package com.meta.spatial.plugin.export

import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

open class SpatialEditorExtension(objects: ObjectFactory) {
  val cliPath: Property<String> = objects.property(String::class.java)
  val exportItems: ExportItemsExtension = ExportItemsExtension(objects)

  fun exportItems(action: ExportItemsExtension.() -> Unit) {
    exportItems.action()
  }

  fun exportItems(action: Action<ExportItemsExtension>) {
    action.execute(exportItems)
  }
}
