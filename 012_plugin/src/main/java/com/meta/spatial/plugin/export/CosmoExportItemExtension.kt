/*
 * Describes one export. projectPath and outputPath have no default, while compositionPath and
 * cosmoObjectPath default to empty, and CosmoExportTask treats a blank value as absent.
 */
package com.meta.spatial.plugin.export

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

open class CosmoExportItemExtension(objects: ObjectFactory) {
  var projectPath: Property<String> = objects.property(String::class.java)
  var outputPath: Property<String> = objects.property(String::class.java)

  var compositionPath: Property<String> = objects.property(String::class.java).convention("")
  var cosmoObjectPath: Property<String> = objects.property(String::class.java).convention("")
}
