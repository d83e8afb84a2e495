package com.meta.spatial.plugin.schematizedcomponents

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/** A component schema file is well-formed XML whose root is ComponentSchema with a packageName. */
object XmlSchemaValidator {
  fun validate(file: File): Boolean =
      try {
        val factory = DocumentBuilderFactory.newInstance()
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val root = factory.newDocumentBuilder().parse(file).documentElement
        root.tagName == COMPONENT_SCHEMA && root.getAttribute(PACKAGE_NAME).isNotBlank()
      } catch (_: Exception) {
        false
      }
}
