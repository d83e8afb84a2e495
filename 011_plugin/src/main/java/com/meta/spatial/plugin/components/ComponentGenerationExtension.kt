package com.meta.spatial.plugin.components

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/** A set of configuration for component generation. */
open class ComponentGenerationExtension(private val objects: ObjectFactory) {

    /**
    * The location where generated custom components are written.
    */
    val outputPath: Property<String> = objects.property()

    /**
     *  The location where user-created custom components live.
     */
    val customComponentsPath: DirectoryProperty = objects.directoryProperty()
}
