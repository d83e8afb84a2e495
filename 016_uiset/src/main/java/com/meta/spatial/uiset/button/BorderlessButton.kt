package com.meta.spatial.uiset.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.meta.spatial.uiset.button.foundation.ButtonImpl
import com.meta.spatial.uiset.button.foundation.ButtonVariant
import com.meta.spatial.uiset.button.foundation.SecondaryButtonColors
import com.meta.spatial.uiset.button.foundation.SecondaryButtonDefaults

/**
 * A standard Borderless button.
 *
 * @param label Label of the button
 * @param onClick Callback when button is clicked.
 * @param leading Sets an icon in the start position, prior to label
 * @param isEnabled Whether or not the button is enabled
 * @param expanded Whether or not the button's width should fillup the container, defaults to false.
 */
@Composable
fun BorderlessButton(
    label: String,
    onClick: () -> Unit,
    leading: @Composable (() -> Unit)? = null,
    isEnabled: Boolean = true,
    expanded: Boolean = false,
) {
  // Remembered so the same interaction source survives recomposition; a new one on each pass would
  // drop any press or hover state in progress. Each button gets its own, so pressing one never
  // shows as pressed on another.
  val interactionSource = remember { MutableInteractionSource() }
  ButtonImpl(
      onClick = onClick,
      buttonVariant = ButtonVariant.Regular.Borderless,
      interactionSource = interactionSource,
      leading = leading,
      label = label,
      isEnabled = isEnabled,
      expanded = expanded)
}

/**
 * A borderless icon only button.
 *
 * @param icon Sets an icon in an image slot.
 * @param onClick Callback when button is clicked.
 * @param isEnabled Whether or not the button is enabled
 */
@Composable
fun BorderlessIconButton(
    icon: @Composable (() -> Unit),
    onClick: () -> Unit,
    isEnabled: Boolean = true,
) {
  val interactionSource = remember { MutableInteractionSource() }
  // The icon goes into the leading slot and no label is passed, making this an icon-only button.
  ButtonImpl(
      onClick = onClick,
      buttonVariant = ButtonVariant.Regular.Borderless,
      interactionSource = interactionSource,
      leading = icon,
      isEnabled = isEnabled)
}

/**
 * A circle borderless button.
 *
 * @param icon Sets an icon in an image slot.
 * @param onClick Callback when button is clicked.
 * @param isEnabled Whether or not the button is enabled
 */
@Composable
fun BorderlessCircleButton(
    icon: @Composable (() -> Unit),
    onClick: () -> Unit,
    isEnabled: Boolean = true,
) {
  val interactionSource = remember { MutableInteractionSource() }
  // Same icon-only call as BorderlessIconButton, but with the Circled variant.
  ButtonImpl(
      onClick = onClick,
      buttonVariant = ButtonVariant.Circled.Borderless,
      interactionSource = interactionSource,
      leading = icon,
      isEnabled = isEnabled)
}

/**
 * A circle borderless secondary button.
 *
 * @param icon Sets an icon in an image slot.
 * @param onClick Callback when button is clicked.
 * @param modifier Modifier applied to the button.
 * @param colors Specifies the colors used in each state. Defaults to [SecondaryButtonDefaults.colors].
 * @param isEnabled Whether or not the button is enabled
 */
@Composable
fun BorderlessSecondaryCircleButton(
    icon: @Composable (() -> Unit),
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: SecondaryButtonColors = SecondaryButtonDefaults.colors(),
    isEnabled: Boolean = true,
) {
  val interactionSource = remember { MutableInteractionSource() }
  // The icon fills the leading slot with no label and is centered horizontally. The caller's
  // colors and modifier are passed on, which the other buttons in this file never do.
  ButtonImpl(
      onClick = onClick,
      buttonVariant = ButtonVariant.Circled.BorderlessSecondary,
      interactionSource = interactionSource,
      modifier = modifier,
      leading = icon,
      isEnabled = isEnabled,
      secondaryButtonColors = colors,
      contentAlignment = Alignment.CenterHorizontally)
}
