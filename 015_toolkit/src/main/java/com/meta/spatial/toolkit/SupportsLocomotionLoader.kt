/*
 * A deprecated XML loader that attaches a SupportsLocomotion marker to the entity being inflated.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class SupportsLocomotionLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // This throws if no entity is set, and it ignores all XML attributes.
    ctx.entity_!!.setComponent(SupportsLocomotion())
  }
}
