/*
 * Gradle task that regenerates component sources and resources from every XML schema file in an
 * optional directory. Each file is validated, then parsed, then passed to the schema writer.
 * Across files, the task shares one resource-id writer and one registry. Both are flushed to disk
 * once at the end, after every file has added to them.
 */
package com.meta.spatial.plugin.schematizedcomponents

import java.io.File
import java.io.FileInputStream
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because =
        "Deferred: deterministic XML-to-Kotlin/resource generation that could be cached, but " +
            "@CacheableTask is held off (not worth investment).")
public abstract class GenerateSchematizedComponentsTask : DefaultTask() {

  /**
   * Names the generated registration class and defaults to ComponentRegistrations.
   */
  @get:Input
  val registrationsClassName: Property<String> =
      project.objects.property(String::class.java).convention("ComponentRegistrations")

  @get:OutputDirectory abstract val srcOutputDirectory: DirectoryProperty

  @get:OutputDirectory abstract val resOutputDirectory: DirectoryProperty

  @get:InputDirectory
  @get:Optional
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val componentXmlsDirectory: DirectoryProperty

  @TaskAction
  fun taskAction() {
    val outputDirectory = srcOutputDirectory.get().asFile
    val resDirectory = resOutputDirectory.get().asFile
    // Both outputs are wiped first, so sources from removed or renamed schemas don't linger.
    outputDirectory.deleteRecursively()
    outputDirectory.mkdirs()
    resDirectory.deleteRecursively()
    resDirectory.mkdirs()
    // An unset, missing or non-directory location, or a null listing, gives an empty list, so only
    // empty registration and resource output is produced.
    val xmlFiles =
        componentXmlsDirectory.orNull?.asFile?.let { dir ->
          if (dir.exists() && dir.isDirectory) {
            // listFiles gives no guaranteed order, so the order in which schemas are processed may
            // vary.
            dir.listFiles { file -> file.isFile && file.extension == "xml" }?.toList()
          } else null
        } ?: emptyList()

    val resourceIdWriter = ResourceIdWriter()
    val componentRegistry = ComponentRegistry()
    for (xmlFile in xmlFiles) {
      // One invalid file aborts the task with IllegalArgumentException, and output from files
      // already processed stays on disk.
      val isValid = XmlSchemaValidator.validate(xmlFile)
      if (!isValid) {
        throw IllegalArgumentException("Invalid XML file: $xmlFile")
      }
      FileInputStream(xmlFile).use { inputStream ->
        val componentSchemaParser = ComponentSchemaParser()
        componentSchemaParser.parse(inputStream)
        ComponentSchemaWriter.generateComponentSchema(
            componentSchemaParser, resourceIdWriter, outputDirectory.absolutePath, componentRegistry
        )
      }
    }
    // Runs after the loop because registrations accumulate across all files.
    componentRegistry.generateRegistrations(
        outputDirectory.absolutePath,
        registrationsClassName.get()
    )
    File(resDirectory.absolutePath).mkdirs()
    resourceIdWriter.write(resDirectory.absolutePath)
  }
}
