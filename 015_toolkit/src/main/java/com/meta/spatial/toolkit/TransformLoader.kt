/*
 * Reads a Transform component from a scene XML element and sets it on the entity held by the
 * loader context. translation, rotation and quaternion are read as comma-separated strings, with
 * defaults when absent. Setting both rotation and quaternion is rejected. A quaternion attribute
 * is used as four components in the given order; otherwise the three rotation values go to a
 * three-argument Quaternion constructor.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class TransformLoader : BaseLoader() {
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser
  ) {
    val translation: String =
        parser.getAttributeValue(null, "translation") ?: "0,0,0"
    val rotation: String = parser.getAttributeValue(null, "rotation") ?: "0,0,0"
    val quaternion: String =
        parser.getAttributeValue(null, "quaternion") ?: "0,0,0,1"

    // This checks the raw attributes, not the defaulted strings, which are never null.
    if (parser.getAttributeValue(null, "rotation") != null &&
        parser.getAttributeValue(null, "quaternion") != null) {
        throw Exception(
            "Both rotation and quaternion are non-null for a Transform in your scene XML. Only one should be set.")
    }

    // The limit of 3 keeps any extra commas in the last piece, so 1,2,3,4 makes toFloat throw.
    // Fewer than three entries make the indexing below throw.
    val translationValues: Array<String> =
        translation.split(Regex(","), 3).toTypedArray()
    val rotationValues: Array<String>
    val quaternionValues: Array<String>

    if (parser.getAttributeValue(null, "quaternion") != null) {
        quaternionValues = quaternion.split(Regex(","), 4).toTypedArray()
        ctx.entity_!!.setComponent(Transform(Pose(
            Vector3(
                translationValues[0].toFloat(),
                translationValues[1].toFloat(),
                translationValues[2].toFloat()
            ),
            Quaternion(
                quaternionValues[0].toFloat(),
                quaternionValues[1].toFloat(),
                quaternionValues[2].toFloat(),
                quaternionValues[3].toFloat()
            )
        )
    ))
    } else {
        rotationValues = rotation.split(Regex(","), 3).toTypedArray()
        ctx.entity_!!.setComponent(Transform(Pose(Vector3(
            translationValues[0].toFloat(),
            translationValues[1].toFloat(),
            translationValues[2].toFloat()),
            Quaternion(
                rotationValues[0].toFloat(),
                rotationValues[1].toFloat(),
                rotationValues[2].toFloat())
            )
        ))
    }
  }
}
