/*
 * Lays out dialogs from slots. SpatialDialogImpl is the frame: a Row capped at 560dp holds
 * optional leading and trailing slots around a Column that stacks the content and ends in a
 * right-aligned row of action buttons. SpatialDialogInfoBody and SpatialDialogChoiceListBody build
 * bodies that callers pass in as infoBody or choiceListBody. SpatialDialogChoiceListItem is one
 * radio-style row for such a list, with the row itself handling selection. Every function reads
 * its colors and text styles from SpatialTheme.
 */
package com.meta.spatial.uiset.dialog.foundation

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.button.BorderlessButton
import com.meta.spatial.uiset.button.PrimaryButton
import com.meta.spatial.uiset.button.SecondaryButton
import com.meta.spatial.uiset.control.SpatialRadioButton
import com.meta.spatial.uiset.theme.SpatialTheme

/**
 * Shared body of every dialog: on the theme's dialog background, the optional [leading] and
 * [trailing] slots flank a column of thumbnail, icon, step counter, [title], [description], the
 * variant's info or choice-list body and a row of actions (tertiary borderless, secondary, then
 * primary). An optional action is shown only when its label is given.
 */
@Composable
internal fun SpatialDialogImpl(
    title: String,
    description: String,
    primaryChoiceActionLabel: String,
    onPrimaryChoiceActionClick: () -> Unit,
    variant: SpatialDialogVariant,
    secondaryChoiceActionLabel: String? = null,
    onSecondaryChoiceActionClick: (() -> Unit)? = null,
    tertiaryChoiceActionLabel: String? = null,
    onTertiaryChoiceActionClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    thumbnail: (@Composable () -> Unit)? = null,
    steps: SpatialDialogSteps? = null,
    icon: (@Composable () -> Unit)? = null,
    infoBody: (@Composable () -> Unit)? = null,
    choiceListBody: (@Composable () -> Unit)? = null,
) {
  // The scheme and typography are read once into locals and reused for every child below.
  val scheme = SpatialTheme.colorScheme
  val typography = SpatialTheme.typography
  // widthIn comes before clip and background, so the 560dp cap sizes the visible surface. The 24dp
  // padding comes last, so it insets the content inside the background.
  Row(
      modifier =
          Modifier.widthIn(max = 560.dp)
              .clip(SpatialTheme.shapes.xLarge)
              .background(scheme.dialog)
              .padding(24.dp),
      horizontalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    // Slots that read LocalContentColor, such as icons, get the primary text color.
    CompositionLocalProvider(LocalContentColor provides scheme.primaryAlphaBackground) {
      leading?.invoke()
      // weight(1f, fill = false) gives the column the width left after the side slots but lets it
      // wrap narrower content, so a short dialog need not stretch to 560dp.
      Column(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        thumbnail?.invoke()
        icon?.invoke()
        // The counter prints current over total; for example current 2 and total 5 shows "2/5".
        if (steps != null) {
          Text(
              "${steps.current}/${steps.total}",
              color = scheme.secondaryAlphaBackground,
              style = typography.caption,
          )
        }
        Text(title, color = scheme.primaryAlphaBackground, style = typography.headline)
        Text(description, color = scheme.secondaryAlphaBackground, style = typography.body2)
        infoBody?.invoke()
        choiceListBody?.invoke()
        // fillMaxWidth with Alignment.End pushes the buttons to the right edge with 8dp gaps. The
        // call order sets the left-to-right order, so the primary button is rightmost.
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
          // Only the label decides whether the button appears. A label without a callback shows a
          // button whose click does nothing, and a callback without a label shows nothing.
          if (tertiaryChoiceActionLabel != null) {
            BorderlessButton(tertiaryChoiceActionLabel, onTertiaryChoiceActionClick ?: {})
          }
          if (secondaryChoiceActionLabel != null) {
            SecondaryButton(secondaryChoiceActionLabel, onSecondaryChoiceActionClick ?: {})
          }
          PrimaryButton(primaryChoiceActionLabel, onPrimaryChoiceActionClick)
        }
      }
      // Composed after the column, trailing sits at the row's right end.
      trailing?.invoke()
    }
  }
}

/** The info banner of an info dialog: [icon] and [text] on a rounded secondary background. */
@Composable
internal fun SpatialDialogInfoBody(icon: @Composable () -> Unit, text: String) {
  val scheme = SpatialTheme.colorScheme
  Row(
      modifier =
          Modifier.fillMaxWidth()
              .clip(SpatialTheme.shapes.small)
              .background(scheme.secondaryButton)
              .padding(12.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon comes before the text in the row, with 8dp between them.
    icon()
    Text(text, color = scheme.primaryAlphaBackground, style = SpatialTheme.typography.body2)
  }
}

/** The list of a choice-list dialog: [headerText] above the rows given by [content]. */
@Composable
internal fun SpatialDialogChoiceListBody(
    headerText: String,
    content: @Composable ColumnScope.() -> Unit,
) {
  // The header and each row from content are spaced 4dp apart.
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(
        headerText,
        color = SpatialTheme.colorScheme.secondaryAlphaBackground,
        style = SpatialTheme.typography.caption,
    )
    content()
  }
}

/**
 * One selectable row of a choice-list dialog: the item's leading slot, title and subtitle, and a
 * radio button showing [isSelected]. A disabled item cannot be clicked.
 */
@Composable
internal fun SpatialDialogChoiceListItem(
    item: SpatialChoiceListDialogItem,
    isSelected: Boolean,
    onClick: () -> Unit,
    interactionSource: MutableInteractionSource,
) {
  val scheme = SpatialTheme.colorScheme
  // selectable makes the whole row the click target and reports it to accessibility as a radio
  // button. enabled = item.enabled blocks clicks on disabled items.
  Row(
      modifier =
          Modifier.fillMaxWidth()
              .clip(SpatialTheme.shapes.small)
              .selectable(
                  selected = isSelected,
                  interactionSource = interactionSource,
                  indication = LocalIndication.current,
                  enabled = item.enabled,
                  role = Role.RadioButton,
                  onClick = onClick,
              )
              .padding(horizontal = 12.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    item.leading()
    // weight(1f) fills the free width, so the radio button is pinned to the right edge.
    Column(Modifier.weight(1f)) {
      Text(item.title, color = scheme.primaryAlphaBackground, style = SpatialTheme.typography.body1)
      Text(item.subtitle, color = scheme.secondaryAlphaBackground, style = SpatialTheme.typography.caption)
    }
    // The radio button gets onClick = null, so it draws the state but takes no clicks of its own,
    // and the row stays the only target.
    Box { SpatialRadioButton(selected = isSelected, onClick = null, enabled = item.enabled) }
  }
}
