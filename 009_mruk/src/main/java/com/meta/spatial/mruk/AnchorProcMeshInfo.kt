/*
 * Component that stores settings for an anchor's procedural mesh: comma-joined cut-hole labels,
 * plus a plane UV offset and a plane UV scale. The companion describes these three attributes to
 * the component system through parallel id and type arrays, a name-to-id map and id-to-type
 * metadata. Each instance property is a delegate bound to one of those ids. The secondary
 * constructor turns a label list and an MRUKPlaneUV into this stored form.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

/** This component is used to store information about an anchor's procedural mesh. */
class AnchorProcMeshInfo(
    cutHoleLabels: String = "",
    planeUvOffset: Vector2 = Vector2(0f, 0f),
    planeUvScale: Vector2 = Vector2(1f, 1f),
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id = R.id.anchor_proc_mesh_info_class

    val attributeTypeCounts_ = intArrayOf(0, 0, 4, 1)
    /**
     * Attribute ids in a fixed order that attributeTypes_ follows index by index.
     */
    val attributeKeys_ =
        intArrayOf(
            R.id.anchor_proc_mesh_info_cut_hole_labels,
            R.id.anchor_proc_mesh_info_plane_uv_offset,
            R.id.anchor_proc_mesh_info_plane_uv_scale,
        )
    /**
     * Entry i is the primitive type of key i in attributeKeys_, so reordering one array without
     * the other pairs ids with the wrong types.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.VECTOR2.ordinal,
            AttributePrimitive.VECTOR2.ordinal,
        )
    /**
     * Empty because none of the three attributes is an enum.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    /**
     * Maps a property name to its attribute id; keyStringToKeyIntMap returns null for any name not
     * listed here.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "cutHoleLabels" to R.id.anchor_proc_mesh_info_cut_hole_labels,
            "planeUvOffset" to R.id.anchor_proc_mesh_info_plane_uv_offset,
            "planeUvScale" to R.id.anchor_proc_mesh_info_plane_uv_scale,
        )
    /**
     * Must agree with the arrays above: each id maps to its registered type and to the same name
     * used in keyStringToKeyIntMap_.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.anchor_proc_mesh_info_cut_hole_labels to
                Pair(RegisteredAttributeType.STRING, "cutHoleLabels"),
            R.id.anchor_proc_mesh_info_plane_uv_offset to
                Pair(RegisteredAttributeType.VECTOR2, "planeUvOffset"),
            R.id.anchor_proc_mesh_info_plane_uv_scale to
                Pair(RegisteredAttributeType.VECTOR2, "planeUvScale"),
        )

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Passing a list selects the secondary constructor, so the default instance has empty labels
     * (an empty list joins to an empty string), UV offset (0, 0) and scale (1, 1).
     */
    override val createDefaultInstance: () -> AnchorProcMeshInfo = { AnchorProcMeshInfo(listOf()) }

    val cutHoleLabelsId = R.id.anchor_proc_mesh_info_cut_hole_labels
    val planeUvOffsetId = R.id.anchor_proc_mesh_info_plane_uv_offset
    val planeUvScaleId = R.id.anchor_proc_mesh_info_plane_uv_scale

    val cutHoleLabelsData = StringAttributeData(cutHoleLabelsId)
    val planeUvOffsetData = Vector2AttributeData(planeUvOffsetId)
    val planeUvScaleData = Vector2AttributeData(planeUvScaleId)
  }

  override var cachable = CB_EnableCaching
  /**
   * Each delegate reads and writes the attribute stored under its id; its starting value is the
   * same-named constructor parameter, which shadows the property inside these initializers.
   */
  var cutHoleLabels: String by StringAttribute("cutHoleLabels", cutHoleLabelsId, this, cutHoleLabels)
  var planeUvOffset: Vector2 by
      Vector2Attribute("planeUvOffset", planeUvOffsetId, this, planeUvOffset)
  var planeUvScale: Vector2 by Vector2Attribute("planeUvScale", planeUvScaleId, this, planeUvScale)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  /**
   * Labels are joined by their string forms with a bare comma and no spaces, so two labels become
   * one string such as A,B; the plane UV is split into its offset and scale.
   */
  constructor(
      cutHoleLabels: List<MRUKLabel> = listOf(),
      planeUv: MRUKPlaneUV = MRUKPlaneUV(Vector2(0f, 0f), Vector2(1f, 1f))
  ) : this(cutHoleLabels.joinToString(","), planeUv.offset, planeUv.scale)
}
