/*
 * Inflates a Named component from XML onto the loader's current entity, using "n/a" when the name
 * attribute is missing.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
public class NamedLoader() : BaseLoader() {

    override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
        // entity_ must already be set, because a null entity throws here.
        ctx.entity_!!.setComponent(Named(parser.getAttributeValue(null, "name") ?: "n/a"))
    }

}
