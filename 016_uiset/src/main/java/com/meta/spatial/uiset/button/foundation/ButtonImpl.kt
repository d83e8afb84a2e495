/*
 * Draws the shared button surface and picks its colors. ButtonImpl first resolves a background and
 * a foreground, taking each from the caller's color sets or from defaultColors and then applying
 * the disabled alpha. It then builds one modifier chain on a Row, and the order of that chain
 * decides the clip, the click area and the padding. The leading slot and the label are drawn with
 * the resolved foreground as LocalContentColor. defaultColors maps each variant to one of the
 * theme's default color sets, and the constants at the end fix the disabled alpha and the two
 * sizes.
 */
package com.meta.spatial.uiset.button.foundation

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.theme.SpatialTheme
import com.meta.spatial.uiset.util.extension.withAlphaMultiplier

/**
 * Shared body of every button: a clipped, clickable row holding the [leading] slot and the [label].
 * Circled variants are a fixed-size circle, the others a rounded pill at least [ButtonHeight] tall.
 * The variant's default colors apply wherever [colors] or [secondaryButtonColors] leave a color
 * unspecified; a disabled button draws its colors at [DisabledAlpha].
 */
@Composable
internal fun ButtonImpl(
    onClick: () -> Unit,
    buttonVariant: ButtonVariant,
    interactionSource: MutableInteractionSource,
    modifier: Modifier = Modifier,
    label: String? = null,
    leading: (@Composable () -> Unit)? = null,
    isEnabled: Boolean = true,
    expanded: Boolean = false,
    colors: PrimaryButtonColors? = null,
    secondaryButtonColors: SecondaryButtonColors? = null,
    labelTextStyle: TextStyle? = null,
    contentAlignment: Alignment.Horizontal? = Alignment.CenterHorizontally,
) {
  // The variant's defaults are always looked up, but they only show where the chosen color is
  // Color.Unspecified.
  val (defaultBackground, defaultForeground) = defaultColors(buttonVariant)
  val alpha = if (isEnabled) 1f else DisabledAlpha
  // PrimaryButtonColors wins over SecondaryButtonColors. If colors is given with backgroundColor =
  // Color.Unspecified, that non-null value stops the elvis chain, so takeOrElse falls to the
  // variant default and skips the secondary set's background.
  val background =
      (colors?.backgroundColor ?: secondaryButtonColors?.backgroundColor ?: Color.Unspecified)
          .takeOrElse { defaultBackground }
          .withAlphaMultiplier(alpha)
  val foreground =
      (colors?.foregroundColor ?: secondaryButtonColors?.foregroundColor ?: Color.Unspecified)
          .takeOrElse { defaultForeground }
          .withAlphaMultiplier(alpha)
  // The `is` check counts every Circled subtype as circled, while bordered matches only the two
  // Bordered objects.
  val circled = buttonVariant is ButtonVariant.Circled
  val shape = if (circled) CircleShape else SpatialTheme.shapes.large
  val bordered =
      buttonVariant == ButtonVariant.Regular.Bordered ||
          buttonVariant == ButtonVariant.Circled.Bordered

  // The caller's modifier comes first so its constraints apply outside ours. Clip comes before
  // background and clickable so the fill and the ripple follow the shape, and the border draws
  // over the fill. Padding comes last so it insets the content while staying inside the click
  // area. spacedBy puts 8dp between leading and label, and a null contentAlignment falls back to
  // Start.
  Row(
      modifier =
          modifier
              .then(if (expanded) Modifier.fillMaxWidth() else Modifier)
              .then(
                  if (circled) Modifier.size(CircleButtonSize)
                  else Modifier.heightIn(min = ButtonHeight))
              .clip(shape)
              .background(background)
              .then(
                  if (bordered) Modifier.border(1.dp, BorderedButtonDefaults.borderColor(), shape)
                  else Modifier)
              .semantics(properties = ButtonRole)
              .clickable(
                  interactionSource = interactionSource,
                  indication = LocalIndication.current,
                  enabled = isEnabled,
                  onClick = onClick,
              )
              .padding(horizontal = if (circled) 0.dp else 16.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp, contentAlignment ?: Alignment.Start),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // Providing the foreground lets leading icons that read LocalContentColor match the label,
    // which also gets it explicitly.
    CompositionLocalProvider(LocalContentColor provides foreground) {
      leading?.invoke()
      // With no label only the leading slot is shown, and maxLines = 1 keeps a long label from
      // growing the pill.
      if (label != null) {
        Text(
            text = label,
            color = foreground,
            style = labelTextStyle ?: SpatialTheme.typography.body1,
            maxLines = 1,
        )
      }
    }
  }
}

/** The theme's background and foreground colors for [variant]. */
@Composable
private fun defaultColors(variant: ButtonVariant): Pair<Color, Color> =
    when (variant) {
      // A Regular variant and its Circled twin share default colors.
      ButtonVariant.Regular.Primary,
      ButtonVariant.Circled.Primary ->
          PrimaryButtonDefaults.colors().let { it.backgroundColor to it.foregroundColor }
      // BorderlessSecondary takes the secondary defaults, not the borderless ones.
      ButtonVariant.Regular.Secondary,
      ButtonVariant.Circled.Secondary,
      ButtonVariant.Circled.BorderlessSecondary ->
          SecondaryButtonDefaults.colors().let { it.backgroundColor to it.foregroundColor }
      ButtonVariant.Regular.Borderless,
      ButtonVariant.Circled.Borderless ->
          BorderlessButtonDefaults.colors().let { it.backgroundColor to it.foregroundColor }
      ButtonVariant.Regular.Destructive,
      ButtonVariant.Circled.Destructive ->
          DestructiveButtonDefaults.colors().let { it.backgroundColor to it.foregroundColor }
      ButtonVariant.Regular.Bordered,
      ButtonVariant.Circled.Bordered ->
          BorderedButtonDefaults.colors().let { it.backgroundColor to it.foregroundColor }
    }

/**
 * For example, a disabled button uses 0.35 instead of 1 in withAlphaMultiplier for both its
 * colors.
 */
internal const val DisabledAlpha = 0.35f
private val ButtonHeight = 40.dp
/**
 * The circle is a fixed 48dp square, while a pill only has a 40dp minimum height.
 */
private val CircleButtonSize = 48.dp
