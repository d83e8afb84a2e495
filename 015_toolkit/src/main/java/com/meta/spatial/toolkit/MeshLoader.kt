/*
 * Builds a Mesh from an XML element's src and shader attributes; hittable is always LineTest and
 * the scene override stays 0.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import android.net.Uri

import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class MeshLoader : BaseLoader() {

  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // Throws if the loader context has no current entity.
    val entity = ctx.entity_!!
    val mesh = Uri.parse(parser.getAttributeValue(null, "src"))
    val hittable = MeshCollision.LineTest
    val shader = parser.getAttributeValue(null, "shader") ?: ""
    entity.setComponent(Mesh(mesh, hittable, shader))
  }
}
