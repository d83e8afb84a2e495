/*
 * Collects component settings as lazy Gradle properties created from the supplied ObjectFactory.
 */
package com.meta.spatial.plugin

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

open class ComponentsExtension(objects: ObjectFactory) {
  // Directory holding component schema XML files.
  val xmlDirectory: DirectoryProperty = objects.directoryProperty()
  /**
   * Falls back to ComponentRegistrations when no value is set.
   */
  val registrationsClassName: Property<String> =
      objects.property(String::class.java).convention("ComponentRegistrations")
}
