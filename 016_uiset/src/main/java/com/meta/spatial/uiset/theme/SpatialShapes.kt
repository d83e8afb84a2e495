/*
 * Defines a themed set of six rounded-corner shapes, each defaulting to a corner radius taken from
 * SpatialShapeSizes.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable

/**
 * Immutable lets Compose treat equal instances as unchanged; from large upward each slot uses the
 * next size name, so large gets xLarge and xLarge gets twoXL.
 */
@Immutable
public data class SpatialShapes(
    public val threeXS: CornerBasedShape = RoundedCornerShape(SpatialShapeSizes.threeXS),
    public val xSmall: CornerBasedShape = RoundedCornerShape(SpatialShapeSizes.xSmall),
    public val small: CornerBasedShape = RoundedCornerShape(SpatialShapeSizes.small),
    public val medium: CornerBasedShape = RoundedCornerShape(SpatialShapeSizes.medium),
    public val large: CornerBasedShape = RoundedCornerShape(SpatialShapeSizes.xLarge),
    public val xLarge: CornerBasedShape = RoundedCornerShape(SpatialShapeSizes.twoXL),
)
