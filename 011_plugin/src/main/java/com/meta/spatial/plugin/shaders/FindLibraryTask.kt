/*
 * Finds the first resolvable Gradle configuration containing an .aar named meta-spatial-sdk,
 * spatial or aether, with an optional dotted numeric version, and copies it over the output file.
 * Configurations are tried in order, and the search stops at the first copy. If no match is found,
 * the build fails.
 */
package com.meta.spatial.plugin.shaders

import kotlin.io.FileAlreadyExistsException
import kotlin.io.copyTo
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

abstract class FindLibraryTask : DefaultTask() {
  @get:OutputFile abstract var output: RegularFile

  @TaskAction
  fun taskAction() {
    val config =
        project.configurations
            .filter { it.isCanBeResolved }
            .firstNotNullOfOrNull { conf ->
              try {
                // For example, "aether-1.2.aar" and "spatial.aar" match, but
                // "aether-1.2-debug.aar" does not.
                val configFile =
                    conf.files.firstOrNull { f ->
                      "^(meta-spatial-sdk|spatial|aether)(-[0-9]+(\\.[0-9]+)*)?.aar$"
                          .toRegex()
                          .matches(f.name)
                    }
                if (configFile != null) {
                  logger.info("Found ${configFile.name} in configuration ${conf.name}")
                  configFile.copyTo(output.asFile, overwrite = true)
                  // A non-null result ends firstNotNullOfOrNull, so later configurations are never
                  // inspected.
                  true
                } else {
                  null
                }
              } catch (e: FileAlreadyExistsException) {
                project.logger.error(
                    "Error creating intermediate file spatial/shaders.aar. It already exist and couldn't be overwritten")
                // Rethrown so that a failed overwrite stops the task instead of moving on to the
                // next configuration.
                throw e
              } catch (e: Exception) {
                project.logger.warn("Error inspecting configuration ${conf.name}")
                // Any other failure, such as a resolution error, only skips this configuration.
                null
              }
            }

    if (config == null) {
      throw GradleException(
          "Couldn't find Meta Spatial SDK dependencies. Did you forget to add the dependency to spatial-<version>.aar")
    }
  }
}
