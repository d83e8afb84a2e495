/*
 * Scales content down while its interaction source reports a press, animating between full size
 * and pressedScale.
 */
package com.meta.spatial.uiset.util.extension

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/** Shrinks the content to [pressedScale] while [interactionSource] reports a press. */
fun Modifier.scaleOnPressed(
    interactionSource: InteractionSource,
    pressedScale: Float = 0.97f,
): Modifier = composed {
  val isPressed by interactionSource.collectIsPressedAsState()
  // Press and release both animate over the same 100 ms tween. With the default 0.97, a 200 dp
  // button is drawn at 194 dp without changing its layout size.
  val scale by animateFloatAsState(if (isPressed) pressedScale else 1f, tween(durationMillis = 100))
  graphicsLayer {
    scaleX = scale
    scaleY = scale
  }
}
