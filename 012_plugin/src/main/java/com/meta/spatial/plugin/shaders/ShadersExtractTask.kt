/*
 * Unpacks shader assets from a Spatial AAR into this task's output locations. The action first
 * copies assets/shader_manifest.bin to the manifest file, then extracts the nested shaders.zip
 * into the task's temporary directory. It then expands that inner archive under data/shaders of
 * shadersDir. Both archives are removed at the end, so extraction must finish before those
 * deletes.
 */
package com.meta.spatial.plugin.shaders

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because =
        "Unsafe to cache: not idempotent because it deletes its own input AAR and the intermediate " +
            "shaders.zip during execution, so the declared inputs do not survive a run."
)
abstract class ShadersExtractTask : DefaultTask() {
  @get:InputFile @get:PathSensitive(PathSensitivity.NONE) abstract val spatialAar: RegularFileProperty
  @get:OutputDirectory abstract val shadersDir: DirectoryProperty
  @get:OutputDirectory abstract val shadersAdditionalIncludeDir: DirectoryProperty
  @get:OutputFile abstract val sdkShaderManifestFile: RegularFileProperty

  @TaskAction
  fun taskAction() {
    val targetDirectory = temporaryDir
    val manifestFile = sdkShaderManifestFile.get().asFile
    ZipFile(spatialAar.get().asFile).use { aarFile ->
      aarFile.getEntry("assets/shader_manifest.bin")?.let { manifestEntry ->
        aarFile.getInputStream(manifestEntry).use { input ->
          FileOutputStream(manifestFile).use { output ->
            input.copyTo(output)
          }
        }
      } ?: run {
        // With no manifest in the AAR, a file left by an earlier run is deleted rather than kept
        // as if current.
        manifestFile.delete()
      }

      aarFile.extractZip(targetDirectory) { entry -> entry.name == "shaders.zip" }
    }

    // Throws when no shaders.zip was extracted into the temporary directory, failing the task.
    ZipFile(File(targetDirectory, "shaders.zip")).use { shadersZipFile ->
      val dataShadersFile = shadersDir.get().asFile.resolve("data/shaders")
      dataShadersFile.mkdirs()

      shadersZipFile.extractZip(dataShadersFile)
    }

    File(targetDirectory, "shaders.zip").delete()
    // Runs only after both archives are fully read and closed.
    spatialAar.get().asFile.delete()
  }

  // Writes every entry accepted by the predicate below targetDirectory, keeping its relative path.
  private fun ZipFile.extractZip(
      targetDirectory: File,
      predicate: (ZipEntry) -> Boolean = { true },
  ) {
    // The filter is lazy, so each entry is tested as forEach reaches it.
    val entries = entries().asSequence().filter(predicate)
    // Canonical paths resolve ".." and links, so an entry named "../x" resolves above basePath and
    // is rejected.
    val basePath = targetDirectory.canonicalFile.toPath()
    entries.forEach { entry ->
      val entryDest = File(targetDirectory, entry.name)
      if (!entryDest.canonicalFile.toPath().startsWith(basePath)) {
        throw GradleException("Zip entry ${entry.name} is outside of the target directory")
      }
      when {
        entry.isDirectory -> {
          entryDest.mkdirs()
        }
        else -> {
          // Creates parent folders, since a file entry may come before its directory entry or have
          // none.
          entryDest.parentFile?.mkdirs()
          getInputStream(entry).use { input ->
            FileOutputStream(entryDest).use { output -> input.copyTo(output) }
          }
        }
      }
    }
  }
}
