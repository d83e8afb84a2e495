/*
 * Builds a Visible component from XML attributes and sets it on the loader context's entity, which
 * must be non-null or the !! throws.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated(
    message = "Use Meta Spatial Editor to add components.",
    level = DeprecationLevel.WARNING,
)
class VisibleLoader : BaseLoader() {
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // Elvis binds tighter than !=, so a missing attribute counts as "true"; only the exact string
    // "false" hides the entity, while "0" still gives visible.
    ctx.entity_!!.setComponent(
        Visible(parser.getAttributeValue(null, "isVisible") ?: "true" != "false")
    )
  }
}
