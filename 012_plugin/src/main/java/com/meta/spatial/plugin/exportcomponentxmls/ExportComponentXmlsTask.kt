/*
 * Gathers component XML definitions into one output directory, with one subfolder per source. Each
 * run wipes the output first. It then unpacks every components/ .xml entry from the .jar and .aar
 * files in classpathFiles into a folder named after the library. Finally it copies the top-level
 * .xml files of each existing projectComponentDirs directory into a folder named after that
 * directory's parent, overwriting any file of the same name. Any unreadable archive or failed
 * write stops the task with a RuntimeException.
 */
package com.meta.spatial.plugin.exportcomponentxmls

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because =
        "Not worth caching: a quick local unzip of component XMLs from the declared AAR/dir inputs, " +
            "so cache store/fetch overhead would exceed simply re-extracting."
)
abstract class ExportComponentXmlsTask : DefaultTask() {

  /**
   * Owned entirely by this task, since generate deletes and recreates it on every run.
   */
  @get:OutputDirectory abstract val outputDirectory: DirectoryProperty

  @get:InputFiles
  @get:Optional
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val classpathFiles: ConfigurableFileCollection

  @get:InputFiles
  @get:Optional
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val projectComponentDirs: ConfigurableFileCollection

  @TaskAction
  fun generate() {
    val outputDir: File = outputDirectory.get().asFile
    // Clearing first drops XMLs from libraries or directories that are no longer inputs, so the
    // output reflects only the current run.
    outputDir.deleteRecursively()
    outputDir.mkdirs()

    for (libFile in classpathFiles.files) {
      processLibraryFile(libFile, outputDir)
    }

    for (dir in projectComponentDirs.files) {
      if (dir.exists() && dir.isDirectory) {
        // A directory /x/foo/components yields folder foo, while a root directory with no parent
        // falls back to its own name.
        val name = dir.parentFile?.name ?: dir.name
        val targetDir = File(outputDir, name)
        targetDir.mkdirs()
        // Only direct children ending in .xml are copied, and subdirectories are not walked. If
        // listFiles returns null, nothing is copied.
        dir.listFiles()?.filter { it.extension == "xml" }?.forEach { xmlFile ->
          xmlFile.copyTo(File(targetDir, xmlFile.name), overwrite = true)
        }
      }
    }
  }

  private fun processLibraryFile(libFile: File, outputDir: File) {
    if (!libFile.exists()) {
      logger.warn("ExportComponentXmls: Library file does not exist: ${libFile.absolutePath}")
      return
    }

    // Other classpath entries, such as class directories, are skipped without a warning.
    if (!libFile.name.endsWith(".jar") && !libFile.name.endsWith(".aar")) return

    try {
      // Entry paths are flattened, so components/sub/Foo.xml lands as Foo.xml, and same-named XMLs
      // from different subfolders overwrite each other.
      ZipFile(libFile).use { zip ->
        zip
            .entries()
            .asSequence()
            .filter { entry ->
              entry.name.startsWith("components/") &&
                  entry.name.endsWith(".xml") &&
                  !isDenyListed(libFile.nameWithoutExtension, entry.name.substringAfterLast(("/")))
            }
            .forEach { entry -> extractComponentXml(zip, entry, libFile, outputDir) }
      }
    } catch (e: ZipException) {
      // ZipException is a subclass of IOException, so it has to be caught before the general
      // IOException handler to get its own message.
      logger.error(
          "ExportComponentXmls: Failed to read ZIP/JAR file '${libFile.absolutePath}': ${e.message}"
      )
      throw RuntimeException("Failed to read library file: ${libFile.name}", e)
    } catch (e: IOException) {
      logger.error(
          "ExportComponentXmls: I/O error processing '${libFile.absolutePath}': ${e.message}"
      )
      throw RuntimeException("I/O error processing library file: ${libFile.name}", e)
    }
  }

  private fun extractComponentXml(zip: ZipFile, entry: ZipEntry, libFile: File, outputDir: File) {
    val libFileName = libFile.nameWithoutExtension
    val xmlFileName = entry.name.substringAfterLast("/")
    val libFileOutputDir = File(outputDir, libFileName)

    try {
      // mkdirs returns false for a directory that already exists, so existence is checked first to
      // avoid a false failure.
      if (!libFileOutputDir.exists() && !libFileOutputDir.mkdirs()) {
        throw RuntimeException(
            "Failed to create output directory: ${libFileOutputDir.absolutePath}"
        )
      }

      val outputFile = File(libFileOutputDir, xmlFileName)
      zip.getInputStream(entry).use { input ->
        FileOutputStream(outputFile).use { output -> input.copyTo(output) }
      }
    } catch (e: IOException) {
      logger.error(
          "ExportComponentXmls: Failed to extract '$xmlFileName' from '${libFile.name}' to " +
              "'${libFileOutputDir.absolutePath}': ${e.message}"
      )
      throw RuntimeException(
          "Failed to extract component XML '$xmlFileName' from '${libFile.name}'",
          e,
      )
    } catch (e: SecurityException) {
      logger.error(
          "ExportComponentXmls: Permission denied writing '$xmlFileName' to '${libFileOutputDir.absolutePath}': ${e.message}"
      )
      throw RuntimeException("Permission denied extracting component XML '$xmlFileName'", e)
    }
  }

  private fun isDenyListed(libFileName: String, fileName: String): Boolean {
    // Each deny-list entry is a pair of library name and XML name. The library test is substring
    // containment, so an entry lib matches a file lib-1.0, while the XML name must match exactly.
    return COMPONENT_DENY_LIST.any { (libName, xmlName) ->
      libFileName.contains(libName) && fileName == xmlName
    }
  }
}
