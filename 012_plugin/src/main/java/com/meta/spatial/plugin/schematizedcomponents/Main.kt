/*
 * Generates code and resource IDs from the top-level .xml schemas of an input directory into the
 * output directory. Each file is validated, parsed and passed to the schema writer, which fills
 * one shared ID writer and component registry. Registrations and IDs are written only after the
 * loop, so they cover every file.
 */
package com.meta.spatial.plugin.schematizedcomponents

import java.io.File
import java.io.FileInputStream

fun main(args: Array<String>) {
  require(args.size >= 2) { "Expected at least 2 arguments, got ${args.size}" }

  val inputDir = File(args[0])
  val outputDir = File(args[1])
  // Optional third argument, default "ComponentRegistrations".
  val registrationsClassName = args.getOrElse(2) { "ComponentRegistrations" }

  require(inputDir.exists()) { "Input directory does not exist: $inputDir" }
  if (!outputDir.exists()) {
    outputDir.mkdirs()
  }

  // listFiles returns null for a non-directory, giving no files; subdirectories aren't searched.
  val xmlFiles = inputDir.listFiles()?.filter { it.extension == "xml" } ?: emptyList()

  val idWriter = ResourceIdWriter()
  val componentRegistry = ComponentRegistry()
  val resourcesDirectory = "${args[1]}/res"
  val outputDirectory = "${args[1]}/java"

  xmlFiles.forEach { xmlFile ->
    require(XmlSchemaValidator.validate(xmlFile)) { "Invalid XML file: $xmlFile" }
    FileInputStream(xmlFile).use { inputStream ->
      val parser =
          ComponentSchemaParser().apply {
            parse(inputStream)
          }

      // Write generated component schema files
      ComponentSchemaWriter.generateComponentSchema(parser, idWriter, outputDirectory, componentRegistry)
    }
  }

  // Must run after the loop so the registry holds every file's components.
  componentRegistry.generateRegistrations(outputDirectory, registrationsClassName)

  // Ensure the resources directory exists.
  File(resourcesDirectory).mkdirs()

  // Write all collected IDs to the resources directory
  idWriter.write(resourcesDirectory)
}
