/*
 * A deprecated XML loader that adds a Sphere to the entity being inflated, taking the radius from
 * the element's attribute.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class SphereLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // Without the attribute, the radius is 1f, not 0.5f. Unparsable text throws.
    val radius = parser.getAttributeValue(null, "radius") ?: "1f"
    ctx.entity_!!.setComponent(Sphere(radius.toFloat()))
  }
}
