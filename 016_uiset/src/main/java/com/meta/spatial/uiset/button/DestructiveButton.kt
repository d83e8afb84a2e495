package com.meta.spatial.uiset.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.meta.spatial.uiset.button.foundation.ButtonImpl
import com.meta.spatial.uiset.button.foundation.ButtonVariant

/**
 * Label button drawn with the [ButtonVariant.Regular.Destructive] variant
 *
 * @param onClick callback when the button is clicked
 * @param leading leading content
 * @param isEnabled sets this button's enabled state
 * @param expanded whether the button expands
 */
@Composable
fun DestructiveButton(
    label: String,
    onClick: () -> Unit,
    leading: @Composable (() -> Unit)? = null,
    isEnabled: Boolean = true,
    expanded: Boolean = false,
) {
  // remember keeps one interaction source per call site across recompositions; a fresh instance on
  // each recomposition would drop any in-progress press or hover state.
  val interactionSource = remember { MutableInteractionSource() }
  // The leading slot is passed as ButtonImpl's leading, so label and icon buttons share the same
  // rendering path.
  ButtonImpl(
      onClick,
      ButtonVariant.Regular.Destructive,
      interactionSource,
      label = label,
      isEnabled = isEnabled,
      leading = leading,
      expanded = expanded,
  )
}

/**
 * Icon button drawn with the [ButtonVariant.Regular.Destructive] variant
 *
 * @param onClick callback when the button is clicked
 * @param isEnabled sets this button's enabled state
 */
@Composable
fun DestructiveIconButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    isEnabled: Boolean = true,
) {
  val interactionSource = remember { MutableInteractionSource() }
  // No label is passed, so ButtonImpl's default for it applies.
  ButtonImpl(
      onClick,
      ButtonVariant.Regular.Destructive,
      interactionSource,
      leading = icon,
      isEnabled = isEnabled,
  )
}

/**
 * Circle button drawn with the [ButtonVariant.Circled.Destructive] variant
 *
 * @param onClick callback when the button is clicked
 * @param isEnabled sets this button's enabled state
 */
@Composable
fun DestructiveCircleButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    isEnabled: Boolean = true,
) {
  val interactionSource = remember { MutableInteractionSource() }
  // Identical to DestructiveIconButton apart from the Circled variant.
  ButtonImpl(
      onClick,
      ButtonVariant.Circled.Destructive,
      interactionSource,
      leading = icon,
      isEnabled = isEnabled,
  )
}
