package com.meta.spatial.uiset.navigation.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/** Contains the default values used by [SideNavItem] and [PrimaryNavigationTab] */
public object SideNavItemDefaults {

  /**
   * Creates a [SideNavItemColors] object using SpatialTheme properties
   *
   * All the colors are defined [SpatialColorScheme]
   */
  @Composable
  public fun colors(): SideNavItemColors = getDefaultSlideNavItemColors(SpatialTheme.colorScheme)

  /**
   * Creates a [SideNavItemColors] object using SpatialTheme properties
   *
   * @param selectedBackgroundColor The background color for a selected item.
   * @param selectedPrimaryColor The icon color for a selected item.
   * @param selectedSecondaryColor The label color for a selected item.
   * @param unselectedBackgroundColor The background color for an unselected item.
   * @param unselectedPrimaryColor The icon color for an unselected item.
   * @param unselectedSecondaryColor The label color for an unselected item.
   */
  @Composable
  public fun colors(
      selectedBackgroundColor: Color = Color.Unspecified,
      selectedPrimaryColor: Color = Color.Unspecified,
      selectedSecondaryColor: Color = Color.Unspecified,
      unselectedBackgroundColor: Color = Color.Unspecified,
      unselectedPrimaryColor: Color = Color.Unspecified,
      unselectedSecondaryColor: Color = Color.Unspecified,
  ): SideNavItemColors =
      getDefaultSlideNavItemColors(SpatialTheme.colorScheme)
          .copy(
              selectedBackgroundColor,
              selectedPrimaryColor,
              selectedSecondaryColor,
              unselectedBackgroundColor,
              unselectedPrimaryColor,
              unselectedSecondaryColor,
          )

  /**
   * With these defaults the selected and unselected icon and label colors are the same, and the
   * unselected background is transparent. So by default only the selected item's pressed-color
   * background marks the selection. Any argument left as Color.Unspecified in colors() is replaced
   * by these values through takeOrElse in copy. For example, colors(selectedBackgroundColor =
   * Color.Red) gives a red selected background, and the other five colors still come from the
   * theme.
   */
  private fun getDefaultSlideNavItemColors(scheme: SpatialColorScheme): SideNavItemColors =
      SideNavItemColors(
          selectedBackgroundColor = scheme.pressed,
          selectedPrimaryColor = scheme.primaryAlphaBackground,
          selectedSecondaryColor = scheme.secondaryAlphaBackground,
          unselectedBackgroundColor = Color.Transparent,
          unselectedPrimaryColor = scheme.primaryAlphaBackground,
          unselectedSecondaryColor = scheme.secondaryAlphaBackground,
      )
}
