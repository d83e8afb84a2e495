/*
 * Reads material attributes from an XML element and sets a Material component on the loader
 * context's entity. Missing attributes fall back to defaults: lit, no texture, black opaque color,
 * OPAQUE alpha mode and an empty shader.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.Color4
import com.meta.spatial.core.DataModel
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/** Loads Material from XML */
@Deprecated(
    "Use Meta Spatial Editor to add components.",
    level = DeprecationLevel.WARNING,
)
class MaterialLoader : BaseLoader() {

  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    val unlit = parser.getAttributeValue(null, "unlit")?.toBoolean() ?: false
    val baseTextureAndroidResourceId =
        parser.getAttributeValue(null, "baseTextureAndroidResourceId")
    val baseColor = parser.getAttributeValue(null, "baseColor") ?: "0,0,0,1"
    val alphaMode = parser.getAttributeValue(null, "alphaMode") ?: "OPAQUE"
    // baseColor must hold four comma-separated floats, such as "1,0.5,0,1".
    val c = baseColor.split(",".toRegex(), limit = 4)
    val roughness = parser.getAttributeValue(null, "roughness")?.toFloat()
    val metallic = parser.getAttributeValue(null, "metallic")?.toFloat()
    // Drops the first character and parses the rest, so "@42" gives 42.
    val androidResourceId = baseTextureAndroidResourceId?.substring(1)?.toInt()
    val shader = parser.getAttributeValue(null, "shader") ?: ""

    // The context must already carry an entity, or this throws.
    val entity = ctx.entity_!!
    entity.setComponent(
        Material().apply {
          // The name must match an AlphaMode constant exactly, and its ordinal is stored.
          this.alphaMode = AlphaMode.valueOf(alphaMode).ordinal
          this.baseTextureAndroidResourceId = androidResourceId ?: 0
          this.unlit = unlit
          this.shader = shader
          this.baseColor = Color4(c[0].toFloat(), c[1].toFloat(), c[2].toFloat(), c[3].toFloat())
          // When absent, roughness and metallic keep the Material's own values.
          if (roughness != null) {
            this.roughness = roughness
          }
          if (metallic != null) {
            this.metallic = metallic
          }
        }
    )
  }
}
