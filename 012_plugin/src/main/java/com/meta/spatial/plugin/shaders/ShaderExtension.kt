package com.meta.spatial.plugin.shaders

import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/** Shader compilation settings: the NDK holding glslc and the app's shader source directories. */
open class ShaderExtension(objects: ObjectFactory) {
  val enabled: Property<Boolean> = objects.property(Boolean::class.java).convention(false)
  val ndkDirectory: DirectoryProperty = objects.directoryProperty()
  val sources: ListProperty<Directory> = objects.listProperty(Directory::class.java)
}
