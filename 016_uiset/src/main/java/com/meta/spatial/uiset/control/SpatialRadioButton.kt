/*
 * Draws a 16 dp radio control on a Canvas as a ring in the radio color, with a dot that animates
 * between 4 dp radius when selected and 0 dp when not, over 100 ms. Both colors come from
 * RadioButtonDefaults for the current enabled and selected state. Click handling is attached only
 * when a callback is given.
 */
package com.meta.spatial.uiset.control

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun SpatialRadioButton(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
  val colors = RadioButtonDefaults.colors()
  // The target is half the 8 dp dot size, so each change of selected moves the radius smoothly
  // between 4 dp and 0 dp instead of jumping.
  val dotRadius by
      animateDpAsState(
          if (selected) RadioButtonDotSize / 2 else 0.dp,
          animationSpec = tween(RadioAnimationDuration),
      )
  val radioColor = colors.radioColor(enabled, selected)
  val dotColor = colors.dotColor(enabled, selected)
  val selectableModifier =
      if (onClick != null) {
        val role = Role.RadioButton
        Modifier.clip(CircleShape)
            .then(
                Modifier.selectable(
                    selected = selected,
                    enabled = enabled,
                    role = role,
                    onClick = onClick,
                )
            )
      } else {
        Modifier
      }

  Canvas(
      modifier
          .then(selectableModifier)
          .wrapContentSize(Alignment.Center)
          .requiredSize(RadioButtonSize)
  ) {
    // 16 dp minus 8 dp gives an 8 dp stroke; centered on radius 8 − 4 = 4 dp, it spans 0 to 8 dp,
    // which covers the whole circle.
    val strokeWidth = (RadioButtonSize - RadioButtonDotSize).toPx()
    drawCircle(
        radioColor.value,
        (RadioButtonSize / 2).toPx() - strokeWidth / 2,
        style = Stroke(strokeWidth),
    )
    // This skips the dot at radius 0, where the animation rests after deselection.
    if (dotRadius > 0.dp) {
      drawCircle(dotColor.value, dotRadius.toPx(), style = Fill)
    }
  }
}

private val RadioButtonSize = 16.dp
private val RadioButtonDotSize = RadioButtonSize / 2
private const val RadioAnimationDuration = 100
