/*
 * Declares the GLXF component, which stores a single Uri attribute, and its companion, which
 * describes that attribute to the component system through fixed key, type and metadata tables.
 * The companion's overrides only return those tables, and the uri property reads and writes
 * through URIAttribute using the same R.id.glxf_uri key.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.URIAttribute
import com.meta.spatial.core.URIAttributeData

public class GLXF(uri: Uri = Uri.EMPTY) : ComponentBase() {
  public companion object : ComponentCompanion {
    override val id: Int = R.id.glxf_class

    /**
     * Every table below describes only the uri attribute, so a new attribute must be added to each
     * of them in step.
     */
    public val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 0, 1)
    public val attributeKeys_: IntArray =
        intArrayOf(
            R.id.glxf_uri,
        )
    /**
     * Paired by position with attributeKeys_, so index 0 marks R.id.glxf_uri as a URI primitive.
     */
    public val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.URI.ordinal,
        )
    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    public val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "uri" to R.id.glxf_uri,
        )
    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.glxf_uri to
                Pair(
                    RegisteredAttributeType.URI,
                    "uri",
                ),
        )

    override fun attributeTypeCountAvailable(): Boolean {
      return true
    }

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    /**
     * Returns null for any name other than "uri".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    /**
     * Builds a component whose uri is Uri.EMPTY, the constructor default.
     */
    override val createDefaultInstance: () -> GLXF = { GLXF() }

    public val uriId: Int = R.id.glxf_uri
    public val uriData: URIAttributeData = URIAttributeData(uriId)
  }

  override var cachable: Boolean = CB_EnableCaching

  // URI: URI pointing to a glxf file.
  public var uri: Uri by URIAttribute("uri", uriId, this, uri)

  public override fun typeID(): Int {
    return id
  }

  public override fun companion(): ComponentCompanion {
    return Companion
  }

  public override fun companionUnsafe(): ComponentCompanion? {
    return Companion
  }
}
