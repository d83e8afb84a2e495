package com.meta.spatial.uiset.theme

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

/**
 * [Modifier.Node] that draws a color overlay as an indication for interactions. This node listens
 * to a single [InteractionSource] and draws [pressedColor] while a press is active, or [hoverColor]
 * while hover or focus is active.
 */
private class SpatialIndicationNode(
  private val interactionSource: InteractionSource,
  private val hoverColor: Color,
  private val pressedColor: Color,
) : Modifier.Node(), DrawModifierNode {
  /**
   * Written only by the collector in onAttach and read in draw, so draw always uses the most
   * recently computed flags.
   */
  var isPressed: Boolean = false
  var isHovered: Boolean = false
  var isFocused: Boolean = false

  override fun onAttach() {
    // coroutineScope is cancelled on detach, which stops collection. A later attach starts again
    // with all counters at zero.
    coroutineScope.launch {
      // Count the number of press-like interactions currently active to ensure that the currently
      // active interaction is canceled only if all presses have been released.
      var pressCount = 0
      // Counters instead of booleans let overlapping Enter/Exit or Focus/Unfocus pairs stay active
      // until the last one ends.
      var hoverCount = 0
      var focusCount = 0

      interactionSource.interactions.collect { interaction ->
        when (interaction) {
          is PressInteraction.Press -> pressCount += 1
          is PressInteraction.Release -> pressCount -= 1
          is PressInteraction.Cancel -> pressCount -= 1
          is HoverInteraction.Enter -> hoverCount += 1
          is HoverInteraction.Exit -> hoverCount -= 1
          is FocusInteraction.Focus -> focusCount += 1
          is FocusInteraction.Unfocus -> focusCount -= 1
        }

        // For example, two Press events followed by one Release leave the count at 1, so the node
        // is still pressed.
        val pressed = pressCount > 0
        val hovered = hoverCount > 0
        val focused = focusCount > 0
        // Redraw only when a flag actually flips, so repeated events of the same kind cost
        // nothing.
        var invalidateNeeded = false
        if (isPressed != pressed) {
          isPressed = pressed
          invalidateNeeded = true
        }
        if (isHovered != hovered) {
          isHovered = hovered
          invalidateNeeded = true
        }
        if (isFocused != focused) {
          isFocused = focused
          invalidateNeeded = true
        }

        if (invalidateNeeded) {
          // Drawing on top of the content, so invalidate only this layer.
          invalidateDraw()
        }
      }
    }
  }

  override fun ContentDrawScope.draw() {
    drawContent()

    // Press takes priority over hover and focus, and only one overlay is drawn. It covers the full
    // node bounds on top of the content.
    if (isPressed) {
      drawRect(color = pressedColor, size = size)
    } else if (isHovered || isFocused) {
      drawRect(color = hoverColor, size = size)
    }
  }
}

/**
 * Creates indication nodes that draw a color overlay on the component as an indication for
 * interactions from the given interaction source.
 *
 * @param hoverColor The color to overlay as an indication on the content when hover or focus is
 *   active.
 * @param pressedColor The color to overlay as an indication on the content when presses are active.
 */
@Immutable
public data class SpatialIndicationNodeFactory(
  private val hoverColor: Color,
  private val pressedColor: Color,
) : IndicationNodeFactory {
  /**
   * Each call returns a new node with its own counters. Factories with equal colors compare equal
   * because this is a data class.
   */
  override fun create(interactionSource: InteractionSource): DelegatableNode {
    return SpatialIndicationNode(interactionSource, hoverColor, pressedColor)
  }
}
