package com.meta.spatial.plugin

import com.meta.spatial.plugin.export.CosmoExtension
import com.meta.spatial.plugin.hotreload.HotReloadExtension
import com.meta.spatial.plugin.shaders.ShaderExtension
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

@Suppress("UnstableApiUsage")
open class SpatialPluginExtension(private val objects: ObjectFactory) {
  /** Control whether to allow or disallow Gradle plugin usage statistics collection */
  val allowUsageDataCollection: Property<Boolean> =
      objects.property(Boolean::class.java).convention(false)

  /** A set of configuration for editor project */
  val scenes: CosmoExtension = CosmoExtension(objects)

  /**
   * Runs the block on the same instance the property exposes, so block-style and direct
   * configuration change one object.
   */
  fun scenes(action: Action<CosmoExtension>) {
    action.execute(scenes)
  }

  /** A set of configuration for compiling shaders */
  val shaders: ShaderExtension = ShaderExtension(objects)

  fun shaders(action: Action<ShaderExtension>) {
    action.execute(shaders)
  }

  /** A set of configuration for hot reload */
  val hotReload: HotReloadExtension = HotReloadExtension(objects)

  fun hotReload(action: Action<HotReloadExtension>) {
    action.execute(hotReload)
  }
}
