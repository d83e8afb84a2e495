package com.meta.spatial.uiset.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush

/**
 * CompositionLocal used to pass [SpatialColorScheme] down the tree.
 */
public val LocalColorScheme: ProvidableCompositionLocal<SpatialColorScheme> =
  staticCompositionLocalOf {
    // Used when no scheme is provided above in the tree. Because this is a static local, providing
    // a new scheme recomposes the whole subtree under the provider, not just the readers.
    darkSpatialColorScheme()
  }

/**
 * All arguments are positional, so their order must match the SpatialColorScheme constructor.
 * Swapping two adjacent Color arguments still compiles but silently changes the colors.
 */
public fun darkSpatialColorScheme(): SpatialColorScheme =
  SpatialColorScheme(
    Brush.verticalGradient(
      colors =
        listOf(
          SpatialColor.RLDSpanelBlackGradientTop,
          SpatialColor.RLDSpanelBlackGradientBottom,
        )
    ),
    Brush.verticalGradient(
      colors =
        listOf(
          SpatialColor.RLDSpanelBlackGradientTop,
          SpatialColor.RLDSpanelBlackGradientBottom,
        )
    ),
    SpatialColor.Black100,
    SpatialColor.White10,
    SpatialColor.RLDSWhite100,
    SpatialColor.White10,
    SpatialColor.R80,
    SpatialColor.RLDSWhite100,
    SpatialColor.RLDSWhite100,
    SpatialColor.RLDSBlack100,
    SpatialColor.RLDSWhite100,
    SpatialColor.White60,
    SpatialColor.White30,
    SpatialColor.RLDSBlack100,
    SpatialColor.Black40,
    SpatialColor.White20,
    SpatialColor.White20,
    SpatialColor.B50,
    SpatialColor.G50,
    SpatialColor.R50,
    SpatialColor.White30,
    SpatialColor.RLDSWhite100,
    SpatialColor.White10,
    SpatialColor.RLDSWhite100,
  )

/**
 * Matches the dark scheme slot by slot. Some slots keep the same color in both schemes, such as
 * R80 in the seventh slot.
 */
public fun lightSpatialColorScheme(): SpatialColorScheme =
  SpatialColorScheme(
    Brush.verticalGradient(
      colors =
        listOf(
          SpatialColor.RLDSpanelWhiteGradientTop,
          SpatialColor.RLDSpanelWhiteGradientBottom,
        )
    ),
    Brush.verticalGradient(
      colors =
        listOf(
          SpatialColor.RLDSpanelWhiteGradientTop,
          SpatialColor.RLDSpanelWhiteGradientBottom,
        )
    ),
    SpatialColor.White100,
    SpatialColor.Black10,
    SpatialColor.RLDSBlack100,
    SpatialColor.Black10,
    SpatialColor.R80,
    SpatialColor.RLDSBlack100,
    SpatialColor.RLDSWhite100,
    SpatialColor.RLDSBlack100,
    SpatialColor.RLDSBlack100,
    SpatialColor.Black40,
    SpatialColor.Black30,
    SpatialColor.RLDSWhite100,
    SpatialColor.White60,
    SpatialColor.Black20,
    SpatialColor.Black20,
    SpatialColor.B70,
    SpatialColor.G80,
    SpatialColor.R80,
    SpatialColor.White30,
    SpatialColor.RLDSWhite100,
    SpatialColor.Black10,
    SpatialColor.RLDSBlack100,
  )
