/*
 * Gradle task that wipes its output directory and compiles every shader in the source directories
 * into it, using the NDK's glslc and the configured include directories. All required properties
 * must be set before execution. The action then checks whether the SDK manifest is usable and
 * calls the seven-argument compileAllShaders, so dedupe is on.
 */
package com.meta.spatial.plugin.shaders

import com.meta.spatial.plugin.SpatialToolingService
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/** Gradle build task interface to shader compilation library. */
@DisableCachingByDefault(
    because =
        "Deferred: deterministic glslc compilation that could be cached, " +
            "but @CacheableTask is held off for now (not worth investment)."
)
abstract class ShaderCompilationTask : DefaultTask() {
  /**
   * RELATIVE path sensitivity means relocating these inputs without changing their contents does
   * not by itself make the task out of date.
   */
  @get:InputDirectory
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val ndkDirectory: DirectoryProperty

  @get:InputFiles
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val aetherIncludesDirectories: ListProperty<Directory>

  @get:InputFiles
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val shaderSourceDirectories: ListProperty<Directory>

  // Optional; only passed on to compilation if the file exists.
  @get:InputFiles
  @get:PathSensitive(PathSensitivity.RELATIVE)
  @get:Optional
  abstract val sdkManifestFile: RegularFileProperty

  @get:OutputDirectory abstract val outputDirectory: DirectoryProperty

  /**
   * Internal, so it is left out of up-to-date checks; the action only reads the operating system
   * from it.
   */
  @get:Internal abstract val spatialTooling: Property<SpatialToolingService>

  @TaskAction
  fun taskAction() {
    val outDirectory = outputDirectory.get().asFile
    // Clear previous task outputs.
    outDirectory.deleteRecursively()
    // Recreated after the wipe so compilation starts from an empty, existing directory; without
    // the delete, outputs of removed shaders would linger.
    outDirectory.mkdirs()
    // Null when the property is unset or names a file that does not exist, so both cases compile
    // without a manifest instead of failing.
    val sdkManifest =
        if (sdkManifestFile.isPresent && sdkManifestFile.get().asFile.exists()) {
          sdkManifestFile.get().asFile
        } else {
          null
        }
    // Passing the seventh argument, even as null, selects the overload with dedupe enabled.
    ShaderCompilation.compileAllShaders(
        ndkDirectory.get().asFile,
        aetherIncludesDirectories.get(),
        shaderSourceDirectories.get(),
        outDirectory,
        logger,
        spatialTooling.get().operatingSystem.get(),
        sdkManifest,
    )
  }
}
