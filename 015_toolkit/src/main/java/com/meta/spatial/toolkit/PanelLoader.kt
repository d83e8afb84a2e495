package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/**
 * Adds a [Panel] to the loaded entity, using the id from the "src" attribute or else the entity's own
 * id.
 */
@Deprecated("Use Meta Spatial Editor to add components.")
public class PanelLoader() : BaseLoader() {
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    val xmlSrc = parser.getAttributeValue(null, "src")
    val src: Int =
        if (xmlSrc == null) {
          // The entity's Long id is narrowed with toInt, and !! throws if no entity is loaded.
          ctx.entity_!!.id.toInt()
        } else {
          // Drops the first character, so "@42" gives 42; a non-numeric rest throws
          // NumberFormatException.
          xmlSrc.substring(1).toInt()
        }
    ctx.entity_!!.setComponent(Panel(src))
  }
}
