/*
 * Attaches a default ScenePlane to the entity being inflated and ignores every XML attribute.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
public class ScenePlaneLoader : BaseLoader() {

  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // This throws if the context has no current entity.
    val entity = ctx.entity_!!
    val component: ComponentBase = ScenePlane()
    entity.setComponent(component)
  }
}
