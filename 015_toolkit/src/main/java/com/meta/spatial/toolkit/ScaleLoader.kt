package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/*
 * A loader for the scale component, characterized by the `value` attribute (default "1"). This
 * attribute may be a single float applied to all axes, or three comma separated floats.
 */
@Deprecated(message = "Use Meta Spatial Editor to add components.")
class ScaleLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // Exactly one or three comma-separated parts are expected; two parts fail on index 2, and bad
    // numbers throw NumberFormatException.
    val angles = (parser.getAttributeValue(null, "value") ?: "1").split(Regex(","), limit = 3)
    val values =
        if (angles.size == 1) {
          // A single value scales all axes, e.g. "2" gives (2, 2, 2).
          Vector3(angles[0].toFloat())
        } else {
          Vector3(angles[0].toFloat(), angles[1].toFloat(), angles[2].toFloat())
        }

    // Throws if no entity is being inflated.
    ctx.entity_!!.setComponent(Scale(values))
  }
}
