package com.meta.spatial.plugin.export

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.model.ObjectFactory

/** One editor export: the project file, the output directory, and an optional composition or object. */
open class SpatialEditorExportItemExtension(objects: ObjectFactory) {
  val projectPath: RegularFileProperty = objects.fileProperty()
  val outputPath: DirectoryProperty = objects.directoryProperty()
  val compositionPath: RegularFileProperty = objects.fileProperty()
  val spatialEditorObjectPath: RegularFileProperty = objects.fileProperty()
}
