package com.meta.spatial.uiset.dialog

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.meta.spatial.uiset.dialog.foundation.SpatialChoiceListDialogItem
import com.meta.spatial.uiset.dialog.foundation.SpatialDialogChoiceListBody
import com.meta.spatial.uiset.dialog.foundation.SpatialDialogChoiceListItem
import com.meta.spatial.uiset.dialog.foundation.SpatialDialogImpl
import com.meta.spatial.uiset.dialog.foundation.SpatialDialogInfoBody
import com.meta.spatial.uiset.dialog.foundation.SpatialDialogSteps
import com.meta.spatial.uiset.dialog.foundation.SpatialDialogVariant

/**
 * Basic Dialog w/ Title + Description + Action(s)
 *
 * @param title Text label for the title
 * @param description Text label for main description of the dialog
 * @param primaryChoiceActionLabel Label for the primary action button
 * @param onPrimaryChoiceActionClick onClick Listener for the primary action button
 * @param secondaryChoiceActionLabel Optional label for the secondary action button
 * @param onSecondaryChoiceActionClick Optional onClick Listener for the secondary action button
 * @param tertiaryChoiceActionLabel Optional label for the tertiary action button
 * @param onTertiaryChoiceActionClick Optional onClick Listener for the tertiary action button
 * @param leading Optional content for the leading edge of the dialog
 * @param trailing Optional content for the trailing edge of the dialog
 * @param thumbnail Optional thumbnail content
 * @param steps Optional multi-step nav if needed
 */
@Composable
fun SpatialBasicDialog(
    title: String,
    description: String,
    primaryChoiceActionLabel: String,
    onPrimaryChoiceActionClick: () -> Unit,
    secondaryChoiceActionLabel: String? = null,
    onSecondaryChoiceActionClick: (() -> Unit)? = null,
    tertiaryChoiceActionLabel: String? = null,
    onTertiaryChoiceActionClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    thumbnail: (@Composable () -> Unit)? = null,
    steps: SpatialDialogSteps? = null,
) {
  // Of these wrappers, only the Basic variant forwards thumbnail and steps. The others leave those
  // slots at SpatialDialogImpl's defaults. Each optional label and its click listener are
  // forwarded independently, so nothing at this level requires them to be given together.
  SpatialDialogImpl(
      title = title,
      description = description,
      primaryChoiceActionLabel = primaryChoiceActionLabel,
      onPrimaryChoiceActionClick = onPrimaryChoiceActionClick,
      variant = SpatialDialogVariant.Basic,
      secondaryChoiceActionLabel = secondaryChoiceActionLabel,
      onSecondaryChoiceActionClick = onSecondaryChoiceActionClick,
      tertiaryChoiceActionLabel = tertiaryChoiceActionLabel,
      onTertiaryChoiceActionClick = onTertiaryChoiceActionClick,
      leading = leading,
      trailing = trailing,
      thumbnail = thumbnail,
      steps = steps,
  )
}

/**
 * Icon Dialog w/ Title + Description + Icon + Action(s)
 *
 * Optional leading and trailing slots can be rendered as well.
 */
@Composable
fun SpatialIconDialog(
    title: String,
    description: String,
    icon: @Composable () -> Unit,
    primaryChoiceActionLabel: String,
    onPrimaryChoiceActionClick: () -> Unit,
    secondaryChoiceActionLabel: String? = null,
    onSecondaryChoiceActionClick: (() -> Unit)? = null,
    tertiaryChoiceActionLabel: String? = null,
    onTertiaryChoiceActionClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
  // The icon is passed through as the dedicated icon slot. Thumbnail and steps are not exposed
  // here, so this variant cannot show them.
  SpatialDialogImpl(
      title = title,
      description = description,
      primaryChoiceActionLabel = primaryChoiceActionLabel,
      onPrimaryChoiceActionClick = onPrimaryChoiceActionClick,
      variant = SpatialDialogVariant.Icon,
      secondaryChoiceActionLabel = secondaryChoiceActionLabel,
      onSecondaryChoiceActionClick = onSecondaryChoiceActionClick,
      tertiaryChoiceActionLabel = tertiaryChoiceActionLabel,
      onTertiaryChoiceActionClick = onTertiaryChoiceActionClick,
      leading = leading,
      trailing = trailing,
      icon = icon,
  )
}

/**
 * Info Dialog w/ Title + Description + Info icon text banner + Action(s)
 *
 * @param title Text label for the title
 * @param description Text label for main description of the dialog
 * @param infoBannerIcon Icon content for the info banner
 * @param infoBannerText Text for the info banner
 * @param primaryChoiceActionLabel Label for the primary action button
 * @param onPrimaryChoiceActionClick onClick Listener for the primary action button
 * @param secondaryChoiceActionLabel Optional label for the secondary action button
 * @param onSecondaryChoiceActionClick Optional onClick Listener for the secondary action button
 * @param tertiaryChoiceActionLabel Optional label for the tertiary action button
 * @param onTertiaryChoiceActionClick Optional onClick Listener for the tertiary action button
 * @param leading Optional content for the leading edge of the dialog
 * @param trailing Optional content for the trailing edge of the dialog
 */
@Composable
fun SpatialInfoDialog(
    title: String,
    description: String,
    infoBannerIcon: @Composable () -> Unit,
    infoBannerText: String,
    primaryChoiceActionLabel: String,
    onPrimaryChoiceActionClick: () -> Unit,
    secondaryChoiceActionLabel: String? = null,
    onSecondaryChoiceActionClick: (() -> Unit)? = null,
    tertiaryChoiceActionLabel: String? = null,
    onTertiaryChoiceActionClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
  // The banner icon and text are captured in a lambda rather than composed here. SpatialDialogImpl
  // therefore decides where, and whether, the info banner appears for the Info variant.
  SpatialDialogImpl(
      title = title,
      description = description,
      primaryChoiceActionLabel = primaryChoiceActionLabel,
      onPrimaryChoiceActionClick = onPrimaryChoiceActionClick,
      variant = SpatialDialogVariant.Info,
      secondaryChoiceActionLabel = secondaryChoiceActionLabel,
      onSecondaryChoiceActionClick = onSecondaryChoiceActionClick,
      tertiaryChoiceActionLabel = tertiaryChoiceActionLabel,
      onTertiaryChoiceActionClick = onTertiaryChoiceActionClick,
      leading = leading,
      trailing = trailing,
      infoBody = { SpatialDialogInfoBody(infoBannerIcon, infoBannerText) },
  )
}

/**
 * Choice List Dialog
 * W/ Header + selectable list
 * + Action(s)
 *
 * @param title Text label for the title
 * @param description Text label for main description of the dialog
 * @param listHeaderText Text for the header above the list
 * @param selectedItem Optional item currently shown as selected
 * @param items Items shown in the list
 * @param onItemSelected Called with the item that was clicked
 * @param primaryChoiceActionLabel Label for the primary action button
 * @param onPrimaryChoiceActionClick onClick Listener for the primary action button
 * @param secondaryChoiceActionLabel Optional label for the secondary action button
 * @param onSecondaryChoiceActionClick Optional onClick Listener for the secondary action button
 * @param tertiaryChoiceActionLabel Optional label for the tertiary action button
 * @param onTertiaryChoiceActionClick Optional onClick Listener for the tertiary action button
 * @param leading Optional content for the leading edge of the dialog
 * @param trailing Optional content for the trailing edge of the dialog
 */
@Composable
fun SpatialChoiceListDialog(
    title: String,
    description: String,
    listHeaderText: String,
    selectedItem: SpatialChoiceListDialogItem? = null,
    items: List<SpatialChoiceListDialogItem>,
    onItemSelected: (SpatialChoiceListDialogItem) -> Unit,
    primaryChoiceActionLabel: String,
    onPrimaryChoiceActionClick: () -> Unit,
    secondaryChoiceActionLabel: String? = null,
    onSecondaryChoiceActionClick: (() -> Unit)? = null,
    tertiaryChoiceActionLabel: String? = null,
    onTertiaryChoiceActionClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
  // The list is handed over as a composable body, so the items are built only when
  // SpatialDialogImpl invokes choiceListBody. The list callbacks stay separate from the action
  // buttons: clicking a row only calls onItemSelected with that item, and any confirm step is left
  // to the primary action.
  SpatialDialogImpl(
      title = title,
      description = description,
      primaryChoiceActionLabel = primaryChoiceActionLabel,
      onPrimaryChoiceActionClick = onPrimaryChoiceActionClick,
      variant = SpatialDialogVariant.ChoiceList,
      secondaryChoiceActionLabel = secondaryChoiceActionLabel,
      onSecondaryChoiceActionClick = onSecondaryChoiceActionClick,
      tertiaryChoiceActionLabel = tertiaryChoiceActionLabel,
      onTertiaryChoiceActionClick = onTertiaryChoiceActionClick,
      leading = leading,
      trailing = trailing,
      choiceListBody = {
        SpatialDialogChoiceListBody(listHeaderText) {
          // Selection is decided by equals against selectedItem, so a null selectedItem marks no
          // row, and every item equal to it shows as selected. An empty list renders the header
          // with no rows. The remember call sits inside the loop without a key, so each
          // MutableInteractionSource is tied to the row's position, not to the item. If the list
          // is reordered or shortened, a row keeps the interaction state of whatever item held
          // that position before.
          items.forEach { item ->
            SpatialDialogChoiceListItem(
                item = item,
                isSelected = (item == selectedItem),
                onClick = { onItemSelected(item) },
                interactionSource = remember { MutableInteractionSource() },
            )
          }
        }
      },
  )
}
