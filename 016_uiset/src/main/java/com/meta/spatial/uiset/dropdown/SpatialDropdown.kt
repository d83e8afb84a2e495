package com.meta.spatial.uiset.dropdown

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.meta.spatial.uiset.dropdown.foundation.DropdownImpl
import com.meta.spatial.uiset.dropdown.foundation.DropdownInitialBehavior
import com.meta.spatial.uiset.dropdown.foundation.DropdownPillVariant
import com.meta.spatial.uiset.dropdown.foundation.SpatialDropdownItem

/**
 * A dropdown component that displays a menu when tapped.
 *
 * @param items The list of items to display in the dropdown menu
 * @param onItemSelected Callback invoked when an item is selected
 * @param modifier Modifier to be applied to the dropdown component
 * @param title the title text displayed in dropdown (e.g. "Toggle options")
 * @param subtitle the subtitle text displayed above title (e.g. "Label")
 * @param leading leading icon component displayed at the start of the dropdown (e.g. SpatialIcon)
 * @param filled whether the dropdown has a filled background
 * @param enabled whether the dropdown is enabled for user interaction
 * @param showChevron whether to show the trailing chevron icon to indicate the dropdown open state.
 * @param selectedItem Currently selected item (optional)
 * @param menuModifier Modifier to be applied to the dropdown menu
 * @param showDividers whether to show dividers between items in the dropdown menu
 */
@Composable
fun SpatialDropdown(
    items: List<SpatialDropdownItem>,
    onItemSelected: (SpatialDropdownItem) -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    leading: @Composable (() -> Unit)? = null,
    title: String? = null,
    subtitle: String? = null,
    enabled: Boolean = true,
    selectedItem: SpatialDropdownItem? = null,
    showChevron: Boolean = true,
    menuModifier: Modifier = Modifier,
    showDividers: Boolean = false,
) {
  // filled only picks between the two Standard pill variants; SpatialIconDropdown picks from the
  // matching Icon pair.
  val variant =
      if (filled) DropdownPillVariant.Standard.Filled else DropdownPillVariant.Standard.Borderless
  // Remembered so the same interaction source survives recomposition; a new one on every
  // recomposition would lose any press or hover state it tracks.
  val interactionSource = remember { MutableInteractionSource() }

  // No selection state is kept here: selectedItem goes in only as initialSelectedItem, and picks
  // come back through onItemSelected, so any persisted choice has to come from the caller's own
  // state.
  DropdownImpl(
      modifier = modifier,
      variant = variant,
      leading = leading,
      title = title,
      subtitle = subtitle,
      initialBehavior = DropdownInitialBehavior.ShowPlaceholder,
      items = items,
      enabled = enabled,
      initialSelectedItem = selectedItem,
      onItemSelected = onItemSelected,
      interactionSource = interactionSource,
      showChevron = showChevron,
      menuModifier = menuModifier,
      showDividers = showDividers,
  )
}

/**
 * Circular dropdown that uses an icon for selection; persistence is controlled via the selectedItem parameter.
 *
 * @param icon A composable lambda expression representing the icon to be displayed
 * @param items A list of dropdown items
 * @param onItemSelected callback invoked when an item is selected
 * @param modifier modifier to be applied to the layout.
 * @param enabled whether the dropdown is enabled for user interaction.
 * @param filled whether the dropdown has a filled background
 * @param selectedItem currently selected item (optional)
 * @param showDividers whether to show dividers between items in the dropdown menu
 * @param showChevron whether to show the trailing chevron icon to indicate the dropdown open state
 */
@Composable
fun SpatialIconDropdown(
    icon: @Composable () -> Unit,
    items: List<SpatialDropdownItem>,
    onItemSelected: (SpatialDropdownItem) -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    enabled: Boolean = true,
    selectedItem: SpatialDropdownItem? = null,
    showChevron: Boolean = true,
    menuModifier: Modifier = Modifier,
    showDividers: Boolean = false,
) {
  val variant =
      if (filled) DropdownPillVariant.Icon.Filled else DropdownPillVariant.Icon.Borderless
  // Remembered for the same reason as in SpatialDropdown, so interaction state is kept across
  // recompositions.
  val interactionSource = remember { MutableInteractionSource() }

  // Same wiring as SpatialDropdown, but with ShowIcon as the initial behavior and no title or
  // subtitle, so the icon passed in fills the leading slot.
  DropdownImpl(
      modifier = modifier,
      variant = variant,
      leading = icon,
      initialBehavior = DropdownInitialBehavior.ShowIcon,
      items = items,
      enabled = enabled,
      initialSelectedItem = selectedItem,
      onItemSelected = onItemSelected,
      interactionSource = interactionSource,
      showChevron = showChevron,
      menuModifier = menuModifier,
      showDividers = showDividers,
  )
}
