/*
 * Binds a build service provider to a task property and declares that the task uses that service.
 */
package com.meta.spatial.plugin

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

fun <ServiceT : BuildService<ParamsT>, ParamsT : BuildServiceParameters> Task.useBuildService(
    property: Property<ServiceT>,
    serviceProvider: Provider<ServiceT>,
) {
  property.set(serviceProvider)
  usesService(serviceProvider)
  // Locks the property so it can't be reassigned later.
  property.finalizeValue()
}
