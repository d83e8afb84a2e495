/*
 * Merges several export output directories into one output directory. The task action wipes the
 * output directory, then goes through the input directories in list order, skips any that are
 * missing or are not directories, and copies each one into its own subdirectory. Repeated base
 * names get a counter suffix, so three inputs named scene become scene, scene_1 and scene_2.
 */
package com.meta.spatial.plugin.export

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because =
        "Not worth caching: a local recursive copy that merges GLXF directories produced by the " +
            "non-cacheable export task, so cache store/fetch would cost more than the copy and " +
            "gains nothing from a non-cacheable upstream."
)
/**
 * Copies each generated GLXF project directory from the per-item export tasks into a single output
 * directory, naming each by its source directory with a numeric suffix when names collide.
 */
abstract class SpatialEditorExportOutputTask : DefaultTask() {
  @get:InputFiles
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val inputDirectories: ListProperty<Directory>

  @get:OutputDirectory abstract val outputDirectory: DirectoryProperty

  @TaskAction
  fun combineFiles() {
    val outputDir = outputDirectory.get().asFile

    // Deleting first means no file from an earlier run survives; the directory is then recreated
    // so every copy has a root to land in.
    outputDir.deleteRecursively()
    outputDir.mkdirs()

    val nameCount = mutableMapOf<String, Int>()

    inputDirectories.get().forEach { dir ->
      val dirFile = dir.asFile
      if (dirFile.exists() && dirFile.isDirectory) {
        val baseName = dirFile.name
        val count = nameCount.getOrDefault(baseName, 0)
        val subDirName = if (count == 0) baseName else "${baseName}_$count"
        nameCount[baseName] = count + 1

        val targetSubDir = File(outputDir, subDirName)

        copyDirectoryRecursively(dirFile, targetSubDir)
      }
    }
  }

  /**
   * Recursively copies the contents of source into target using java.nio, preserving file
   * attributes.
   */
  private fun copyDirectoryRecursively(source: File, target: File) {
    // walkTopDown yields the source root first, and its relative path is empty, so target itself
    // is created before any file; each parent is visited before its children.
    source.walkTopDown().forEach { file ->
      val targetFile = File(target, file.relativeTo(source).path)
      if (file.isDirectory) {
        targetFile.mkdirs()
      } else {
        // Ensures the file's parent exists even if it was not already created from an earlier
        // directory entry.
        targetFile.parentFile.mkdirs()
        // REPLACE_EXISTING lets a copy overwrite a file already at the target path;
        // COPY_ATTRIBUTES carries over attributes such as the last-modified time.
        Files.copy(
            file.toPath(),
            targetFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES,
        )
      }
    }
  }
}
