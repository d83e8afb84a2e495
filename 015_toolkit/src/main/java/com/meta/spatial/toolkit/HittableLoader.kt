/*
 * Attaches a Hittable component using LineTest to the entity being inflated from XML, and ignores
 * every attribute the parser holds.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class HittableLoader : BaseLoader() {
  /** Deprecated XML loader for returning a hittable component. */
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // Throws a NullPointerException if the loader context has no current entity.
    val entity_ = ctx.entity_!!
    entity_.setComponent(Hittable(MeshCollision.LineTest))
  }
}
