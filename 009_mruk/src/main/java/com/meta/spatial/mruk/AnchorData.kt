/*
 * A serializable record of one scene anchor, holding its UUID, semantic labels, transform, and
 * optional plane bounds, volume bounds, 2D boundary and global mesh, where any absent optional key
 * deserializes to null.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.Vector2
import com.meta.spatial.runtime.Anchor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnchorData(
    @SerialName("UUID") @Serializable(with = AnchorSerializer::class) val anchor: Anchor,
    @SerialName("SemanticClassifications") val semanticClassifications: List<String>,
    @SerialName("Transform") val transform: TransformData,
    @SerialName("PlaneBounds") val planeBounds: PlaneBoundsData? = null,
    @SerialName("VolumeBounds") val volumeBounds: VolumeBoundsData? = null,
    @SerialName("PlaneBoundary2D") val planeBoundary2D: List<@Serializable(with = Vector2Serializer::class) Vector2>? = null,
    @SerialName("GlobalMesh") val globalMesh: GlobalMeshData? = null,
)
