package com.meta.spatial.uiset.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

import com.meta.spatial.uiset.button.foundation.ButtonImpl
import com.meta.spatial.uiset.button.foundation.ButtonVariant
import com.meta.spatial.uiset.button.foundation.PrimaryButtonColors
import com.meta.spatial.uiset.button.foundation.PrimaryButtonDefaults

/**
 * Button is useful for grouping actions that fall along the same plane.
 *
 * @param label Contains the button label.
 * @param onClick Handles OnClick Action for the button
 * @param modifier Modifier in compose menu.
 * @param leading If provided, shows up at the beginning of the button. Should be
 *   [androidx.compose.foundation.Image] or [androidx.compose.material3.Icon]
 * @param isEnabled Enables or disables a button. Defaults to true meaning presented button is
 *   enabled.
 * @param expanded Expands a button to fit into its parent container
 * @param colors [PrimaryButtonColors] instance created by the colors function of
 *   [PrimaryButtonDefaults]
 * @param labelTextStyle Lets you define any node style parameters directly to the Button label
 * @param contentAlignment defines how the button's label will be placed horizontally
 */
@Composable
public fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    isEnabled: Boolean = true,
    expanded: Boolean = false,
    colors: PrimaryButtonColors = PrimaryButtonDefaults.colors(),
    labelTextStyle: TextStyle? = null,
    contentAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
): Unit {

  // remember keeps one MutableInteractionSource per call site across recompositions. A fresh
  // source on each recomposition would lose the tracked press and hover state. The source is not
  // exposed, so callers cannot observe or share these interactions.
  val interactionSource = remember { MutableInteractionSource() }

  // A null labelTextStyle is passed through unchanged, and every parameter is forwarded as given.
  ButtonImpl(
      onClick = onClick,
      buttonVariant = ButtonVariant.Regular.Primary,
      interactionSource = interactionSource,
      modifier = modifier,
      label = label,
      leading = leading,
      isEnabled = isEnabled,
      expanded = expanded,
      colors = colors,
      labelTextStyle = labelTextStyle,
      contentAlignment = contentAlignment,
  )
}

/**
 * Button is useful for grouping actions that fall along the same plane.
 *
 * @param icon Composable that renders an icon for the action.
 * @param onClick Handles OnClick Action for the button
 * @param modifier Modifier in compose menu.
 * @param colors [PrimaryButtonColors] instance created by the colors function of
 *   [PrimaryButtonDefaults]
 * @param isEnabled Enables or disables a button. Defaults to true meaning presented button is
 *   enabled.
 */
@Composable
public fun PrimaryIconButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: PrimaryButtonColors = PrimaryButtonDefaults.colors(),
    isEnabled: Boolean = true,
): Unit {

  // This button holds its own remembered source, as PrimaryButton does.
  val interactionSource = remember { MutableInteractionSource() }

  // The icon fills the leading slot and no label is passed. labelTextStyle and contentAlignment
  // are fixed here, so callers cannot change them, and expanded is left to ButtonImpl's default.
  ButtonImpl(
      onClick = onClick,
      buttonVariant = ButtonVariant.Regular.Primary,
      interactionSource = interactionSource,
      modifier = modifier,
      leading = icon,
      isEnabled = isEnabled,
      colors = colors,
      labelTextStyle = null,
      contentAlignment = Alignment.CenterHorizontally,
  )
}

/**
 * Button is useful for grouping actions that fall along the same plane.
 *
 * @param icon Composable that renders an icon for the action.
 * @param onClick Handles OnClick Action for the button
 * @param modifier Modifier in compose menu.
 * @param colors [PrimaryButtonColors] instance created by the colors function of
 *   [PrimaryButtonDefaults]
 * @param isEnabled Enables or disables a button. Defaults to true meaning presented button is
 *   enabled.
 */
@Composable
public fun PrimaryCircleButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: PrimaryButtonColors = PrimaryButtonDefaults.colors(),
    isEnabled: Boolean = true,
): Unit {

  // This button holds its own remembered source, as PrimaryButton does.
  val interactionSource = remember { MutableInteractionSource() }

  // This call matches PrimaryIconButton except for ButtonVariant.Circled.Primary. The variant is
  // the only thing that separates the two.
  ButtonImpl(
      onClick = onClick,
      buttonVariant = ButtonVariant.Circled.Primary,
      interactionSource = interactionSource,
      modifier = modifier,
      leading = icon,
      isEnabled = isEnabled,
      colors = colors,
      labelTextStyle = null,
      contentAlignment = Alignment.CenterHorizontally,
  )
}
