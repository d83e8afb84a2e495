/*
 * Holds the CLI path and two nested configuration objects built from one ObjectFactory; the Action
 * methods run a build-script block against those existing instances, so repeated blocks configure
 * the same objects.
 */
package com.meta.spatial.plugin.export

import com.meta.spatial.plugin.components.ComponentGenerationExtension

import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

open class CosmoExtension(objects: ObjectFactory) {

  val cliPath: Property<String> = objects.property(String::class.java)
  val exportItems: ExportItemsExtension = ExportItemsExtension(objects)
  val componentGeneration: ComponentGenerationExtension = ComponentGenerationExtension(objects)

  fun exportItems(action: Action<ExportItemsExtension>) {
    action.execute(exportItems)
  }

  fun componentGeneration(action: Action<ComponentGenerationExtension>) {
    return action.execute(componentGeneration)
  }
}
