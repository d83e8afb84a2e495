package com.meta.spatial.uiset.card.foundation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.LocalColorScheme
import com.meta.spatial.uiset.theme.SpatialColor

/**
 * Each function reads LocalColorScheme at the call site, so the colors follow whichever scheme is
 * in effect there.
 */
object CardDefaults {
  /**
   * The default colors to use for a Primary style card.
   */
  @Composable
  @ReadOnlyComposable
  fun primaryCardColors(): CardColors {
    // Only the background follows the theme; the content color is always black100.
    return CardColors(
        backgroundColor = LocalColorScheme.current.primaryButton,
        contentColor = SpatialColor.black100,
        borderColor = Color.Transparent,
    )
  }

  /**
   * The default colors to use for a Secondary style card.
   */
  @Composable
  @ReadOnlyComposable
  fun secondaryCardColors(): CardColors {
    return CardColors(
        backgroundColor = LocalColorScheme.current.secondaryButton,
        contentColor = LocalColorScheme.current.primaryAlphaBackground,
        borderColor = Color.Transparent,
    )
  }

  /**
   * The default colors to use for an Outlined style card.
   */
  @Composable
  @ReadOnlyComposable
  fun outlinedCardColors(): CardColors {
    // With a transparent background, the border alone outlines the card.
    return CardColors(
        backgroundColor = Color.Transparent,
        contentColor = LocalColorScheme.current.primaryAlphaBackground,
        borderColor = LocalColorScheme.current.secondaryAlphaBackground,
    )
  }
}
