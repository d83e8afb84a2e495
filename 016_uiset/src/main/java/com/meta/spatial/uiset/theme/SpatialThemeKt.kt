/*
 * Installs a Spatial color scheme, typography and shapes for a Compose subtree, and derives
 * text-selection colors and a hover/press indication from the scheme. Both derived objects are
 * remembered, keyed on the scheme colors they read, so they are rebuilt when those colors change
 * and reused otherwise.
 */
@file:JvmName("SpatialThemeKt")

package com.meta.spatial.uiset.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

public const val TextSelectionBackgroundOpacity: Float = 0.4f

/**
 * Defaults read the current locals, so a nested call that overrides one argument keeps the
 * enclosing theme's other values.
 */
@Composable
public fun SpatialTheme(
    colorScheme: SpatialColorScheme = SpatialTheme.colorScheme,
    typography: SpatialTypography = SpatialTheme.typography,
    shapes: SpatialShapes = SpatialTheme.shapes,
    content: @Composable () -> Unit,
) {
  val selectionColors = rememberTextSelectionColors(colorScheme)
  val spatialIndication = rememberSpatialIndicator(colorScheme)
  // A null LocalRippleConfiguration turns off Material 3 ripples, leaving the Spatial indication;
  // unstyled text falls back to body2.
  CompositionLocalProvider(
      LocalColorScheme provides colorScheme,
      LocalTypography provides typography,
      LocalShapes provides shapes,
      LocalTextSelectionColors provides selectionColors,
      LocalIndication provides spatialIndication,
      LocalRippleConfiguration provides null,
      LocalTextStyle provides typography.body2,
      content = content,
  )
}

@Composable
public fun rememberTextSelectionColors(
    colorScheme: SpatialColorScheme,
  ): TextSelectionColors {
  val primaryColor = colorScheme.active
  // Keyed on active alone; an opaque active color gives a handle in that color over a background
  // of the same color at alpha 0.4.
  return remember(primaryColor) {
    TextSelectionColors(
        handleColor = primaryColor,
        backgroundColor = primaryColor.copy(alpha = TextSelectionBackgroundOpacity),
    )
  }
}

@Composable
public fun rememberSpatialIndicator(
    colorScheme: SpatialColorScheme,
  ): IndicationNodeFactory {
  val hover = colorScheme.hover
  val pressed = colorScheme.pressed
  // A change in either hover or pressed yields a new factory.
  return remember(hover, pressed) { SpatialIndicationNodeFactory(hover, pressed) }
}
