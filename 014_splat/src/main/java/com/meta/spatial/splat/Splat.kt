/*
 * Defines the splat ECS component, which holds one URI attribute named path, and its companion
 * that describes that attribute to the component registry. The companion's key array, type array,
 * type counts, name map and metadata all describe this same single attribute, so adding an
 * attribute means updating each of them in step. A Splat built without a path gets an empty Uri.
 */
package com.meta.spatial.splat

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.URIAttribute
import com.meta.spatial.core.URIAttributeData

class Splat(path: Uri = Uri.EMPTY) : ComponentBase() {

  /** Indicates whether the splat is cachable */
  override var cachable: Boolean = CB_EnableCaching

  /** Path to the splat uri. */
  var path: Uri by URIAttribute("path", pathId, this, path)

  companion object : ComponentCompanion {
    override val id: Int = R.id.splat_class

    // The counts total one, matching the single entry in attributeKeys_ and attributeTypes_.
    val attributeTypeCounts_ =
        intArrayOf(0, 0, 0, 1) // Must be in enum order for AttributePrimitive

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts() = attributeTypeCounts_

    val attributeKeys_ = intArrayOf(R.id.splat_path)

    override fun attributeKeys(): IntArray = attributeKeys_

    val attributeTypes_ = intArrayOf(AttributePrimitive.URI.ordinal)

    override fun attributeTypes(): IntArray = attributeTypes_

    // Empty because the component has no enum attributes.
    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override val createDefaultInstance: () -> Splat = {
      Splat()
    }

    val keyStringToKeyIntMap_ =
        mapOf(
            "path" to R.id.splat_path,
        )

    // Returns null for any name other than "path".
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val attrMetaData_ =
        mapOf(
            R.id.splat_path to Pair(RegisteredAttributeType.URI, "path"),
        )

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    // Attributes Ids
    val pathId: Int = R.id.splat_path

    // Attribute Data Class
    val pathData: URIAttributeData = URIAttributeData(pathId)
  }

  override fun typeID(): Int = Companion.id

  override fun companion(): ComponentCompanion = Companion

  /**
   * Never returns null, since it forwards to companion().
   */
  override fun companionUnsafe(): ComponentCompanion? = companion()
}
