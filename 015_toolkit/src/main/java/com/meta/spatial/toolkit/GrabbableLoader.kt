package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class GrabbableLoader : BaseLoader() {
  /** Deprecated XML loader for returning a grabbable component. */
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // Throws a NullPointerException if the loader context carries no entity.
    val entity_ = ctx.entity_!!
    // A missing "type" attribute falls back to FACE, and uppercasing lets "face" match the enum
    // name.
    val typeStr = parser.getAttributeValue(null, "type") ?: "FACE"
    entity_.setComponent(Grabbable(type = fromString(typeStr.uppercase())))
  }
}

/** Returns the [GrabbableType] whose name matches the given string. */
fun fromString(type: String): GrabbableType {
  // valueOf throws IllegalArgumentException for any string that is not an exact constant name.
  return GrabbableType.valueOf(type)
}
