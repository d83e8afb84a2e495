/*
 * Creates an entity from each tag's id attribute and stores it in the context, so nested loaders
 * attach to it.
 */
package com.meta.spatial.toolkit.inflate

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel

@Deprecated("Use glXFManager.inflateGLXF() to inflate GLXF scene instead")
class EntityLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    val name = parser.getAttributeValue(null, "id")
    // Drops the first character of id and parses the rest as a Long, so "x42" gives 42.
    ctx.entity_ = dm.createUniqueEntity(name.substring(1).toLong())
  }
}
