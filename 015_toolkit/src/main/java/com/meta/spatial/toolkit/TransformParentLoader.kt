/*
 * Builds a TransformParent component from an XML element's "parent" attribute and sets it on the
 * entity being inflated.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class TransformParentLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // The loader context must already hold the entity being inflated.
    val entity_ = ctx.entity_!!
    val parentHostedEntity =
        parser.getAttributeValue(
            null,
            "parent",
        )
    // Drops the first character and parses the rest as a Long id, so "@42" gives 42.
    val parentEntity = Entity(dm, parentHostedEntity.substring(1).toLong())
    val component = TransformParent(parentEntity)
    entity_.setComponent(component)
  }
}
