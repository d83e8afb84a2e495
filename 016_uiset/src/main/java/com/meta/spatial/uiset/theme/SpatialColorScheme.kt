/*
 * Groups the colors each UI role uses into one value; panel and dialog are Brush so they can carry
 * gradients, while every other role is a solid Color.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Lets Compose treat instances as unchanging, so it can skip recomposition when an equal scheme is
 * passed again.
 */
@Immutable
data class SpatialColorScheme(
    val panel: Brush,
    val dialog: Brush,
    val menu: Color,
    val sideNavBackground: Color,
    val primaryButton: Color,
    val secondaryButton: Color,
    val negativeButton: Color,
    val controlButton: Color,
    val secondaryControlButton: Color,
    val secondaryControlBackground: Color,
    val primaryAlphaBackground: Color,
    val secondaryAlphaBackground: Color,
    val placeholder: Color,
    val primaryOpaqueButton: Color,
    val secondaryOpaqueButton: Color,
    val hover: Color,
    val pressed: Color,
    val active: Color,
    val positive: Color,
    val negative: Color,
    val progressBarOnMedia: Color,
    val progressOnMedia: Color,
    val progressBarOnBackground: Color,
    val progressOnBackground: Color,
)
