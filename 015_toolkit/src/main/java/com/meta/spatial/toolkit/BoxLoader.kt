/*
 * Reads min and max from an XML scene element as comma-separated triples, using 0,0,0 when one is
 * absent, and sets a Box built from them on the context's entity.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/** Loader for box mesh components in Scene files. */
@Deprecated("Use Meta Spatial Editor to add components.")
class BoxLoader : BaseLoader() {

  /** @suppress */
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    val minString: String = parser.getAttributeValue(null, "min") ?: "0,0,0"
    val maxString: String = parser.getAttributeValue(null, "max") ?: "0,0,0"
    // Limit 3 keeps extra commas in the last part, so 1,2,3,4 leaves 3,4 there and toFloat throws;
    // fewer than three parts fails on indexing.
    val minValues = minString.split(",".toRegex(), 3).toTypedArray()
    val maxValues = maxString.split(",".toRegex(), 3).toTypedArray()
    ctx.entity_!!.setComponent(
        Box(
            min = Vector3(minValues[0].toFloat(), minValues[1].toFloat(), minValues[2].toFloat()),
            max = Vector3(maxValues[0].toFloat(), maxValues[1].toFloat(), maxValues[2].toFloat())))
  }
}
