/*
 * Builds an AvatarBody from XML attributes and attaches it to the entity being loaded. It turns
 * the head and hand references into entities of the given data model.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class AvatarBodyLoader: BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // Entity references are written with a one-character prefix before the numeric id
    val headEntId = parser.getAttributeValue(null, "head").substring(1).toLong()
    // As above, a value of one prefix character followed by 12 yields id 12, and a non-numeric
    // remainder makes toLong throw.
    val leftHandEntId = parser.getAttributeValue(null, "leftHand").substring(1).toLong()
    val rightHandEntId = parser.getAttributeValue(null, "rightHand").substring(1).toLong()
    // root and isPlayerControlled are not read here, so they keep their defaults of a null entity
    // and false. ctx.entity_ must already be set.
    ctx.entity_!!.setComponent(
        AvatarBody(
            Entity(dm, headEntId),
            Entity(dm, leftHandEntId),
            Entity(dm, rightHandEntId),
        )
    )
  }
}
