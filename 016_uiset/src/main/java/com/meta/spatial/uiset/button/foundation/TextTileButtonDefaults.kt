package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/** Object to hold defaults used by [TextTileButton] */
public object TextTileButtonDefaults {
  /**
   * Creates a [TextTileButtonColors] that represents the default colors used in a
   * [TextTileButton].
   */
  @Composable
  public fun colors(): TextTileButtonColors {
    // Calling colors() with no arguments resolves to this overload, because Kotlin prefers the
    // candidate that needs no default values. The theme colors come back unchanged.
    return SpatialTheme.colorScheme.getDefaultTextTileButtonColors()
  }

  /**
   * Creates a [TextTileButtonColors] that represents the colors used in a [TextTileButton].
   *
   * @param selectedBackgroundColor the container color when selected
   * @param selectedPrimaryColor primary text color when selected
   * @param selectedSecondaryColor secondary text color when selected
   * @param unselectedBackgroundColor the container color when unselected
   * @param unselectedPrimaryColor primary text color when unselected
   * @param unselectedSecondaryColor secondary text color when unselected
   */
  @Composable
  public fun colors(
      selectedBackgroundColor: Color = Color.Unspecified,
      selectedPrimaryColor: Color = Color.Unspecified,
      selectedSecondaryColor: Color = Color.Unspecified,
      unselectedBackgroundColor: Color = Color.Unspecified,
      unselectedPrimaryColor: Color = Color.Unspecified,
      unselectedSecondaryColor: Color = Color.Unspecified,
  ): TextTileButtonColors {
    // Each field takes its argument when specified. Any omitted argument falls back to the
    // theme default.
    val defaultTextTileButtonColors =
        SpatialTheme.colorScheme.getDefaultTextTileButtonColors().let {
          it.copy(
              selectedBackgroundColor =
                  selectedBackgroundColor.takeOrElse { it.selectedBackgroundColor },
              selectedPrimaryColor = selectedPrimaryColor.takeOrElse { it.selectedPrimaryColor },
              selectedSecondaryColor =
                  selectedSecondaryColor.takeOrElse { it.selectedSecondaryColor },
              unselectedBackgroundColor =
                  unselectedBackgroundColor.takeOrElse { it.unselectedBackgroundColor },
              unselectedPrimaryColor =
                  unselectedPrimaryColor.takeOrElse { it.unselectedPrimaryColor },
              unselectedSecondaryColor =
                  unselectedSecondaryColor.takeOrElse { it.unselectedSecondaryColor },
          )
        }

    return defaultTextTileButtonColors
  }

  /**
   * Selected tiles reuse the PrimaryButton slots, primaryButton and primaryOpaqueButton.
   * Unselected tiles reuse the SecondaryButton slots, secondaryButton and primaryAlphaBackground.
   * The secondary text takes the matching secondary slots.
   */
  private fun SpatialColorScheme.getDefaultTextTileButtonColors(): TextTileButtonColors {
    return TextTileButtonColors(
        selectedBackgroundColor = this.primaryButton,
        selectedPrimaryColor = this.primaryOpaqueButton,
        selectedSecondaryColor = this.secondaryOpaqueButton,
        unselectedBackgroundColor = this.secondaryButton,
        unselectedPrimaryColor = this.primaryAlphaBackground,
        unselectedSecondaryColor = this.secondaryAlphaBackground,
    )
  }
}
