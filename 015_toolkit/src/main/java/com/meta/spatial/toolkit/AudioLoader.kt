/*
 * Deprecated XML inflation step that reads an Audio element's src and volume attributes and sets
 * the resulting Audio component on the entity held in the loader context.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/** Loader for `Audio` element. */
@Deprecated("Use Meta Spatial Editor to add components.")
class AudioLoader : BaseLoader() {
  // Parse the component's attributes.
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // Throws if the context has no current entity.
    val entity = ctx.entity_!!
    val audio = parser.getAttributeValue(null, "src")
    // Volume falls back to "1.0" when absent; a non-numeric value makes toFloat throw
    // NumberFormatException.
    val volume = parser.getAttributeValue(null, "volume") ?: "1.0"
    entity.setComponent(Audio(audio, volume.toFloat()))
  }
}
