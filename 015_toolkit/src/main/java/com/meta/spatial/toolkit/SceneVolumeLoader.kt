/*
 * Deprecated XML inflation loader that attaches a SceneVolume with all default values to the
 * entity being inflated and reads no attributes from the parser.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated(message = "Use Meta Spatial Editor to add components.")
class SceneVolumeLoader : BaseLoader() {
    override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
        // The !! throws if the context holds no entity.
        val entity = ctx.entity_!!
        entity.setComponent(
                SceneVolume(
                        
                ),
        )
    }
}
