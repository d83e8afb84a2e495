package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/** Object to hold defaults used by [SecondaryButton] */
public object SecondaryButtonDefaults {
  /**
   * Creates a [SecondaryButtonColors] that represents the default colors used in a [SecondaryButton].
   */
  @Composable
  public fun colors(): SecondaryButtonColors {
    // Calling colors() with no arguments resolves to this overload, because Kotlin prefers the
    // candidate that needs no default values. The theme colors come back unchanged.
    return SpatialTheme.colorScheme.getDefaultSecondaryButtonColors()
  }

  /**
   * Creates a [SecondaryButtonColors] that represents the colors used in a [SecondaryButton].
   *
   * @param backgroundColor override background color
   * @param foregroundColor override content color
   */
  @Composable
  public fun colors(
      backgroundColor: Color = Color.Unspecified,
      foregroundColor: Color = Color.Unspecified,
  ): SecondaryButtonColors {
    // An omitted argument is Color.Unspecified and keeps the theme color for that field.
    val themeColors = SpatialTheme.colorScheme.getDefaultSecondaryButtonColors()
    val defaultSecondaryButtonColors =
        themeColors
            .copy(
                backgroundColor = backgroundColor.takeOrElse { themeColors.backgroundColor },
                foregroundColor = foregroundColor.takeOrElse { themeColors.foregroundColor },
            )
    return defaultSecondaryButtonColors
  }

  /**
   * The background comes from secondaryButton and the content from primaryAlphaBackground. An
   * unselected TextTileButton uses the same pair.
   */
  private fun SpatialColorScheme.getDefaultSecondaryButtonColors(): SecondaryButtonColors {
    return SecondaryButtonColors(
        backgroundColor = this.secondaryButton,
        foregroundColor = this.primaryAlphaBackground,
    )
  }
}
