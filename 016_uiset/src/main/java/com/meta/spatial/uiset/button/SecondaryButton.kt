/*
 * Provides three secondary-style buttons, each a thin wrapper that picks a ButtonVariant,
 * remembers an interaction source and forwards its arguments to ButtonImpl. The labeled and
 * icon-only forms share the Regular.Secondary variant, while the circle form uses
 * Circled.Secondary. The two icon forms pass the icon in the leading slot and omit the label.
 */
package com.meta.spatial.uiset.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.meta.spatial.uiset.button.foundation.ButtonImpl
import com.meta.spatial.uiset.button.foundation.ButtonVariant
import com.meta.spatial.uiset.button.foundation.SecondaryButtonColors
import com.meta.spatial.uiset.button.foundation.SecondaryButtonDefaults

/**
 * Labeled secondary button that passes leading content, text style, expansion and horizontal
 * alignment straight through. Alignment defaults to centered, and a null text style is forwarded
 * as null.
 */
@Composable
public fun SecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    isEnabled: Boolean = true,
    expanded: Boolean = false,
    colors: SecondaryButtonColors =
        SecondaryButtonDefaults.colors(),
    labelTextStyle: TextStyle? = null,
    contentAlignment: Alignment.Horizontal? = Alignment.CenterHorizontally,
) {
  val variant = ButtonVariant.Regular.Secondary
  // remember keeps one interaction source per call site, so ButtonImpl gets the same source on
  // every recomposition instead of a new one each time.
  val source = remember { MutableInteractionSource() }
  ButtonImpl(
      label = label,
      onClick = onClick,
      buttonVariant = variant,
      isEnabled = isEnabled,
      interactionSource = source,
      expanded = expanded,
      modifier = modifier,
      contentAlignment = contentAlignment,
      secondaryButtonColors = colors,
      labelTextStyle = labelTextStyle,
      leading = leading,
  )
}

/**
 * Icon-only form of the regular secondary button. Alignment is fixed to centered, no text style is
 * applied, and expanded is left at ButtonImpl's default.
 */
@Composable
public fun SecondaryIconButton(
    icon: (@Composable () -> Unit),
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: SecondaryButtonColors =
        SecondaryButtonDefaults.colors(),
    isEnabled: Boolean = true,
) {
  val variant = ButtonVariant.Regular.Secondary
  val source = remember { MutableInteractionSource() }
  ButtonImpl(
      // do not pass label when using this version of constructor
      onClick = onClick,
      buttonVariant = variant,
      isEnabled = isEnabled,
      interactionSource = source,
      modifier = modifier,
      contentAlignment = Alignment.CenterHorizontally,
      secondaryButtonColors = colors,
      labelTextStyle = null,
      leading = icon,
  )
}

/**
 * Makes the same ButtonImpl call as SecondaryIconButton, differing only in using the Circled
 * variant in place of the Regular one.
 */
@Composable
public fun SecondaryCircleButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: SecondaryButtonColors =
        SecondaryButtonDefaults.colors(),
    isEnabled: Boolean = true,
) {
  val variant = ButtonVariant.Circled.Secondary
  val source = remember { MutableInteractionSource() }
  ButtonImpl(
      // do not pass label when using this version of constructor
      onClick = onClick,
      buttonVariant = variant,
      isEnabled = isEnabled,
      interactionSource = source,
      modifier = modifier,
      contentAlignment = Alignment.CenterHorizontally,
      secondaryButtonColors = colors,
      labelTextStyle = null,
      leading = icon,
  )
}
