/*
 * Holds an attribute type name and optional inner type names, null by default.
 */
package com.meta.spatial.toolkit

internal class GLXFAttributeTypeReference {
  val type: String
  val innerTypes: List<String>?

  constructor(type: String, innerTypes: List<String>? = null) {
    this.type = type
    this.innerTypes = innerTypes
  }
}
