/*
 * Supplies the theme's colors to Compose: a composition local that falls back to the dark scheme,
 * and dark and light factories. Each factory passes the same two-stop vertical panel gradient
 * twice, then twenty-two colors in order, into SpatialColorScheme. Components read the scheme
 * through LocalColorScheme, so providing the light scheme over a subtree switches the readers in
 * that subtree.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush

/**
 * CompositionLocal used to pass [SpatialColorScheme] down the tree.
 */
public val LocalColorScheme: ProvidableCompositionLocal<SpatialColorScheme> =
  staticCompositionLocalOf {
    // Used only when no provider supplies a scheme. Because the local is static, changing the
    // provided value recomposes the whole provided subtree.
    darkSpatialColorScheme()
  }

/**
 * Arguments are positional, so each slot's meaning depends on the order of SpatialColorScheme's
 * constructor parameters. Each call builds new brushes and a new scheme.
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
    SpatialColor.black100,
    SpatialColor.white10,
    SpatialColor.RLDSWhite100,
    SpatialColor.white10,
    SpatialColor.r80,
    SpatialColor.RLDSWhite100,
    SpatialColor.RLDSWhite100,
    SpatialColor.RLDSBlack100,
    SpatialColor.RLDSWhite100,
    SpatialColor.white60,
    SpatialColor.white30,
    SpatialColor.RLDSBlack100,
    SpatialColor.black40,
    SpatialColor.white20,
    SpatialColor.white20,
    SpatialColor.b50,
    SpatialColor.g50,
    SpatialColor.r50,
    SpatialColor.white30,
    SpatialColor.RLDSWhite100,
    SpatialColor.white10,
    SpatialColor.RLDSWhite100,
  )

/**
 * Mirrors the dark scheme slot by slot, mostly swapping white and black tints, with b70, g80 and
 * r80 in place of b50, g50 and r50. The fifth, seventh, nineteenth and twentieth colors match
 * dark.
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
    SpatialColor.white100,
    SpatialColor.black10,
    SpatialColor.RLDSBlack100,
    SpatialColor.black10,
    SpatialColor.r80,
    SpatialColor.RLDSBlack100,
    SpatialColor.RLDSWhite100,
    SpatialColor.RLDSBlack100,
    SpatialColor.RLDSBlack100,
    SpatialColor.black40,
    SpatialColor.black30,
    SpatialColor.RLDSWhite100,
    SpatialColor.white60,
    SpatialColor.black20,
    SpatialColor.black20,
    SpatialColor.b70,
    SpatialColor.g80,
    SpatialColor.r80,
    SpatialColor.white30,
    SpatialColor.RLDSWhite100,
    SpatialColor.black10,
    SpatialColor.RLDSBlack100,
  )
