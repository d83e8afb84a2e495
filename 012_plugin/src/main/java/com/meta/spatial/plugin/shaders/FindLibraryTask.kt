/*
 * Gradle task that picks the first resolved classpath file whose name matches the SDK AAR pattern
 * and copies it to a single output file. If no file matches, it fails the build. Gradle sets the
 * classpath collection and output property before the action runs, and the action reads each of
 * them once.
 */
package com.meta.spatial.plugin.shaders

import java.io.File
import kotlin.io.copyTo
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because =
        "Not worth caching: selects one SDK AAR from the resolved classpath and copies it," +
            " a single-file copy where cache store/fetch would exceed the work.",
)
internal abstract class FindLibraryTask : DefaultTask() {
  // File name of the SDK AAR, e.g. <artifact>-<version>[-<suffix>].aar
  private val SDK_AAR_PATTERN = Regex("^(meta-spatial-sdk|spatial|aether)(-[0-9]+(\\.[0-9]+)*)(-.+)?.aar\$")

  @get:OutputFile abstract val output: RegularFileProperty

  @get:InputFiles
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val resolvedClasspathFiles: ConfigurableFileCollection

  @TaskAction
  fun taskAction() {
    // Takes the first match in the collection's iteration order, so only one AAR is copied even if
    // several match; the name needs a numeric version, so spatial-1.2.3-debug.aar matches but
    // spatial-debug.aar does not.
    val libFile: File? = resolvedClasspathFiles.files.firstOrNull { SDK_AAR_PATTERN.matches(it.name) }
    if (libFile == null) {
      throw GradleException(
          "Couldn't find Meta Spatial SDK dependencies in debugCompileClasspath. Your project should depend on the meta-spatial-sdk packages for this plugin to work correctly.")
    }

    logger.info("Found ${libFile.name} in classpath")
    // overwrite = true lets a rerun replace the earlier copy.
    libFile.copyTo(output.get().asFile, overwrite = true)
  }
}
