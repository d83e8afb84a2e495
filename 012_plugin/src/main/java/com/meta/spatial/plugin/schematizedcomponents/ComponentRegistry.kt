package com.meta.spatial.plugin.schematizedcomponents

/**
 * Collects all components discovered during FBS file processing and generates registration code for
 * each package.
 */
internal class ComponentRegistry {

  // Tracks components by their package
  private val componentsByPackage = mutableMapOf<String, MutableList<String>>()

  /**
   * Adds a component to the registry.
   *
   * @param packageName The package this component belongs to
   * @param componentName The component class name
   */
  fun addComponent(packageName: String, componentName: String) {
    // The list is created on the first add for a package, so every stored list holds at least one
    // name. Duplicate names are not filtered and would appear twice in the generated
    // registrations.
    componentsByPackage.getOrPut(packageName) { mutableListOf() }.add(componentName)
  }

  /** Gets all registered packages. */
  fun getPackages(): Set<String> = componentsByPackage.keys

  /**
   * Gets all components for a package.
   *
   * @param packageName The package name
   * @return List of component names
   */
  fun getComponents(packageName: String): List<String> =
      componentsByPackage[packageName] ?: emptyList()

  /**
   * Generates ComponentRegistrations files for all packages.
   *
   * @param sourceOutputPath The directory where registration files should be written
   * @param registrationsClassName Name for the generated registrations object (default:
   *   "ComponentRegistrations")
   */
  fun generateRegistrations(
      sourceOutputPath: String,
      registrationsClassName: String = "ComponentRegistrations",
  ) {
    // One write per package. Because entries exist only after an add, no package here has an empty
    // list.
    componentsByPackage.forEach { (packageName, componentNames) ->
      ComponentRegistrationsWriter.write(
          packageName,
          componentNames,
          sourceOutputPath,
          registrationsClassName,
      )
    }
  }
}
