/*
 * Base spatial settings: the components section passed to the constructor and a usage data
 * collection flag defaulting to false; components blocks run against that same instance.
 */
package com.meta.spatial.plugin

import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

open class SpatialExtension(objects: ObjectFactory, val components: ComponentsExtension) {
  val allowUsageDataCollection: Property<Boolean> =
      objects.property<Boolean>().convention(false)

  // Kotlin lambda support:

  fun components(action: (ComponentsExtension) -> Unit) {
    action(components)
  }

  // Gradle Action support:

  fun components(action: Action<ComponentsExtension>) {
    action.execute(components)
  }
}
