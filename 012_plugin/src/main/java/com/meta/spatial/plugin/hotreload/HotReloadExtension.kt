/*
 * Holds the hot-reload settings as lazy Gradle properties created from the ObjectFactory, none
 * with a default value, so each stays absent until a build script sets it.
 */
package com.meta.spatial.plugin.hotreload

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

open class HotReloadExtension(private val objects: ObjectFactory) {

  val enabled: Property<Boolean> = objects.property(Boolean::class.java)
  val assetsDir: DirectoryProperty = objects.directoryProperty()
  val appPackage: Property<String> = objects.property(String::class.java)
  val appMainActivity: Property<String> = objects.property(String::class.java)

}
