/*
 * Command-line entry point that validates every XML file under the given input directories and
 * parses each one into component schemas. It merges the schemas into one map that rejects
 * duplicate component names, assigns numeric ids to the merged set, and writes them as JSON to the
 * output file after creating its parent directories.
 */
package com.meta.spatial.plugin.idassign

import com.meta.spatial.plugin.schematizedcomponents.ComponentData
import com.meta.spatial.plugin.schematizedcomponents.ComponentSchemaParser
import com.meta.spatial.plugin.schematizedcomponents.XmlSchemaValidator
import java.io.File

fun main(args: Array<String>) {
  require(args.size >= 2) {
    "Expected <output_file> <input_dir1> [input_dir2 ...], got ${args.size} args"
  }
  val outputFile = File(args[0])
  val inputDirs = args.drop(1).map { File(it) }

  // Insertion order follows the directory and walk order; put returns the earlier schema for a
  // repeated name, so check fails on the second declaration.
  val merged = linkedMapOf<String, ComponentData>()
  for (dir in inputDirs) {
    require(dir.exists()) { "Input directory does not exist: $dir" }
    dir.walkTopDown()
        .filter { it.isFile && it.extension == "xml" }
        .forEach { xmlFile ->
          require(XmlSchemaValidator.validate(xmlFile)) { "Invalid component XML: $xmlFile" }
          val parser = ComponentSchemaParser()
          xmlFile.inputStream().use { parser.parse(it) }
          for ((name, schema) in parser.componentSchema) {
            check(merged.put(name, schema) == null) {
              "Component '$name' is declared in more than one schema; component names must be " +
                  "globally unique across all AARs and the consuming app. Conflicting file: $xmlFile"
            }
          }
        }
  }

  // Ids depend only on the merged content, not on this order, because the assigner sorts names and
  // reserves numeric custom ids before handing out the rest.
  val assigned = SpatialIdAssigner.assign(merged)
  outputFile.parentFile?.mkdirs()
  outputFile.writeText(assigned.toJson())
}
