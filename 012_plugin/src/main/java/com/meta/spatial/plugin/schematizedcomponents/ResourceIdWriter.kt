package com.meta.spatial.plugin.schematizedcomponents

import java.io.File

/** Collects the R.id names the generated components read and writes them to values/ids.xml. */
class ResourceIdWriter {
  val attributeIds: MutableList<String> = mutableListOf()
  val componentClassIds: MutableList<String> = mutableListOf()

  fun write(resourcesPath: String) {
    val ids = componentClassIds.map { "${CommonUtils.camelToSnakeCase(it)}_class" } + attributeIds
    val valuesDir = File(resourcesPath, "values").apply { mkdirs() }
    File(valuesDir, "ids.xml")
        .writeText(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- @generated -->\n<resources>\n" +
                ids.distinct().joinToString("") { "  <item type=\"id\" name=\"$it\" />\n" } +
                "</resources>\n")
  }
}
