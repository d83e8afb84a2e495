package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/** Object to hold defaults used by [PrimaryButton] */
public object PrimaryButtonDefaults {

  /**
   * Creates a [PrimaryButtonColors] that represents the default colors used in a [PrimaryButton].
   */
  @Composable
  public fun colors(): PrimaryButtonColors {
    // Calling colors() with no arguments resolves to this overload, because Kotlin prefers the
    // candidate that needs no default values. The theme colors come back unchanged.
    return SpatialTheme.colorScheme.getDefaultPrimaryButtonColors()
  }

  /**
   * Creates a [PrimaryButtonColors] that represents the colors used in a [PrimaryButton].
   *
   * @param backgroundColor override button background color
   * @param foregroundColor override button content color
   */
  @Composable
  public fun colors(
      backgroundColor: Color = Color.Unspecified,
      foregroundColor: Color = Color.Unspecified,
  ): PrimaryButtonColors {
    // Each field takes its argument when specified, else the theme default.
    val themeColors = SpatialTheme.colorScheme.getDefaultPrimaryButtonColors()
    val defaultPrimaryButtonColors =
        themeColors
            .copy(
                backgroundColor = backgroundColor.takeOrElse { themeColors.backgroundColor },
                foregroundColor = foregroundColor.takeOrElse { themeColors.foregroundColor },
            )
    return defaultPrimaryButtonColors
  }

  /**
   * The background comes from primaryButton and the content from primaryOpaqueButton. A selected
   * TextTileButton uses the same pair.
   */
  private fun SpatialColorScheme.getDefaultPrimaryButtonColors(): PrimaryButtonColors {
    return PrimaryButtonColors(
        backgroundColor = this.primaryButton,
        foregroundColor = this.primaryOpaqueButton,
    )
  }
}
