/*
 * Extends the base spatial settings with scene, shader and hot-reload sections, each created once
 * from the ObjectFactory and exposed both as a property and through configuration blocks. Each
 * block has a Kotlin lambda overload and a Gradle Action overload, and both run the caller's code
 * directly against that one instance, so repeated blocks configure the same object.
 */
package com.meta.spatial.plugin

import com.meta.spatial.plugin.export.SpatialEditorExtension
import com.meta.spatial.plugin.hotreload.HotReloadExtension
import com.meta.spatial.plugin.shaders.ShaderExtension
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory

open class SpatialAppExtension(objects: ObjectFactory, components: ComponentsExtension) :
    SpatialExtension(objects, components) {
  val scenes: SpatialEditorExtension = SpatialEditorExtension(objects)
  val shaders: ShaderExtension = ShaderExtension(objects)
  val hotReload: HotReloadExtension = HotReloadExtension(objects)

  // Kotlin lambda support:

  fun scenes(action: (SpatialEditorExtension) -> Unit) {
    action(scenes)
  }

  // Gradle Action support:

  fun scenes(action: Action<SpatialEditorExtension>) {
    action.execute(scenes)
  }

  // Kotlin lambda support:

  fun shaders(action: (ShaderExtension) -> Unit) {
    action(shaders)
  }

  // Gradle Action support:

  fun shaders(action: Action<ShaderExtension>) {
    action.execute(shaders)
  }

  // Kotlin lambda support:

  fun hotReload(action: (HotReloadExtension) -> Unit) {
    action(hotReload)
  }

  // Gradle Action support:

  fun hotReload(action: Action<HotReloadExtension>) {
    action.execute(hotReload)
  }
}
